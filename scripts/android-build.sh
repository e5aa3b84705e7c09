#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven resolved,
# puts their classes on the class paths and compiles the resources with aapt into R.java
# and target/android/resources.ap_ (read by Robolectric through test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "Installing aapt and android-framework-res (Debian packages)"
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android" "$T/tmp"

unpack() { # $1 = aar path; prints the folder
  local dir="$T/aar/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    # aapt 1 wants <item type="id" name="x"/> where some AARs write <id name="x"/>
    [ -d "$dir/res" ] && grep -rlE '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
  fi
  echo "$dir"
}
jars_into() { # $1 = aar folder, $2 = classes folder
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  done
  return 0
}

IFS=: read -r -a MAIN <<< "$(cat $T/aars-main.txt)"
IFS=: read -r -a ALL <<< "$(cat $T/aars-test.txt)"
RES=() PKGS=()
for a in "${MAIN[@]}"; do
  [ -z "$a" ] && continue
  d=$(unpack "$a"); jars_into "$d" "$T/classes"
  case "$a" in */com/android/support/*) continue;; esac # support libraries: classes only
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
    PKGS+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for a in "${ALL[@]}"; do
  [ -z "$a" ] && continue
  case ":$(cat $T/aars-main.txt):" in *":$a:"*) continue;; esac
  d=$(unpack "$a"); jars_into "$d" "$T/test-classes"
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES[@]}" "${ASSETS[@]}" -J "$T/generated-sources/r" -F "$T/android/resources.ap_" \
  --extra-packages "$EXTRA"
