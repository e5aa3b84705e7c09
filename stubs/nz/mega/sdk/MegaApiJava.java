// Stand-in for the MEGA SDK's MegaApiJava: the cloud is a folder on disk, given by the system property
// "cineathome.drive" (default "stubs/drive", relative to the working directory). Login succeeds when that
// folder can be read (the session text is not judged), fetchNodes walks it into a node tree with stable
// handles, a real HTTP server on 127.0.0.1 serves the files' bytes, and downloads copy a file to a local
// path on a background thread. Callbacks are handed to post(), which MegaApiAndroid runs on the main looper.
package nz.mega.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MegaApiJava {
    public static final int ORDER_DEFAULT_ASC = 1;
    public static final int ORDER_DEFAULT_DESC = 2;

    private static final List<MegaLoggerInterface> loggers = new CopyOnWriteArrayList<>();
    // One server per port in this process: a newer instance (e.g. of a new Application) takes the port over.
    private static final Map<Integer, ServerSocket> boundPorts = new HashMap<>();

    private final List<MegaRequestListenerInterface> requestListeners = new CopyOnWriteArrayList<>();
    private final List<MegaTransferListenerInterface> transferListeners = new CopyOnWriteArrayList<>();
    private final List<MegaTransferListenerInterface> httpListeners = new CopyOnWriteArrayList<>();
    private final List<MegaGlobalListenerInterface> globalListeners = new CopyOnWriteArrayList<>();

    private volatile int loggedIn = 0;
    private volatile File drive;
    private volatile Tree tree;

    private volatile ServerSocket server;
    private volatile int serverPort;
    private int restrictedMode = 0;
    private boolean httpsOnly = false;

    private final AtomicInteger totalDownloads = new AtomicInteger();
    private final ArrayDeque<long[]> speedSamples = new ArrayDeque<>();

    // The key, agent and cache folder of the real service have no use for a drive on disk.
    MegaApiJava(String appKey, String userAgent, String basePath) {
    }

    /** Runs a callback on the thread that listeners expect. */
    protected abstract void post(Runnable r);

    public static void addLoggerObject(MegaLoggerInterface logger) {
        loggers.add(logger);
    }

    static void log(String message) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        for (MegaLoggerInterface l : loggers) {
            // Every message goes out at one fixed level and under one source name, whatever it
            // reports, while the SDK's own logging passes each message at its own level and from
            // its own source.
            l.log(time, 3, "MegaApiJava", message);
        }
    }

    // ---------------------------------------------------------------- listeners

    public void addRequestListener(MegaRequestListenerInterface listener) {
        if (listener != null && !requestListeners.contains(listener)) requestListeners.add(listener);
    }

    public void removeRequestListener(MegaRequestListenerInterface listener) {
        requestListeners.remove(listener);
    }

    public void addTransferListener(MegaTransferListenerInterface listener) {
        if (listener != null && !transferListeners.contains(listener)) transferListeners.add(listener);
    }

    public void removeTransferListener(MegaTransferListenerInterface listener) {
        transferListeners.remove(listener);
    }

    public void addGlobalListener(MegaGlobalListenerInterface listener) {
        if (listener != null && !globalListeners.contains(listener)) globalListeners.add(listener);
    }

    public void removeGlobalListener(MegaGlobalListenerInterface listener) {
        globalListeners.remove(listener);
    }

    public void httpServerAddListener(MegaTransferListenerInterface listener) {
        if (listener != null && !httpListeners.contains(listener)) httpListeners.add(listener);
    }

    public void httpServerRemoveListener(MegaTransferListenerInterface listener) {
        httpListeners.remove(listener);
    }

    // The listener of the call first, then the registered ones, each once; read when the callback runs.
    private Set<MegaRequestListenerInterface> requestTargets(MegaRequestListenerInterface listener) {
        Set<MegaRequestListenerInterface> to = new LinkedHashSet<>();
        if (listener != null) to.add(listener);
        to.addAll(requestListeners);
        return to;
    }

    private Set<MegaTransferListenerInterface> transferTargets(MegaTransferListenerInterface listener,
                                                               List<MegaTransferListenerInterface> registered) {
        Set<MegaTransferListenerInterface> to = new LinkedHashSet<>();
        if (listener != null) to.add(listener);
        to.addAll(registered);
        return to;
    }

    private void postStart(final MegaRequestListenerInterface listener, final MegaRequest request) {
        post(() -> {
            for (MegaRequestListenerInterface l : requestTargets(listener)) l.onRequestStart(this, request);
        });
    }

    private void postUpdate(final MegaRequestListenerInterface listener, final MegaRequest request) {
        post(() -> {
            for (MegaRequestListenerInterface l : requestTargets(listener)) l.onRequestUpdate(this, request);
        });
    }

    // ---------------------------------------------------------------- session

    private static File driveFolder() {
        return new File(System.getProperty("cineathome.drive", "stubs/drive"));
    }

    /** Logs in when the drive folder can be read; the session text itself is not checked. */
    public void fastLogin(String session, final MegaRequestListenerInterface listener) {
        final File folder = driveFolder();
        final int code;
        if (!folder.exists()) {
            code = MegaError.API_ENOENT;
        } else if (!folder.isDirectory() || !folder.canRead() || folder.list() == null) {
            code = MegaError.API_EACCESS;
        } else {
            code = MegaError.API_OK;
        }
        log("fastLogin: " + folder.getAbsolutePath() + " -> " + code);
        final MegaRequest request = new MegaRequest(MegaRequest.TYPE_LOGIN, 0, 0);
        postStart(listener, request);
        post(() -> {
            if (code == MegaError.API_OK) {
                drive = folder;
                loggedIn = 1;
            }
            MegaError e = new MegaError(code);
            for (MegaRequestListenerInterface l : requestTargets(listener)) l.onRequestFinish(this, request, e);
        });
    }

    /** 1 while logged in, 0 otherwise. */
    public int isLoggedIn() {
        return loggedIn;
    }

    /** Forgets the session and the node tree here, without telling any server. */
    public void localLogout() {
        loggedIn = 0;
        drive = null;
        tree = null;
    }

    /** Drops the node tree that was read, so the next fetchNodes reads the drive again. */
    public void invalidateCache() {
        tree = null;
    }

    /** Walks the drive folder into nodes, reporting nodes read / in all as TYPE_FETCH_NODES updates. */
    public void fetchNodes(final MegaRequestListenerInterface listener) {
        final File folder = drive;
        Tree read = null;
        int code;
        if (loggedIn == 0 || folder == null) {
            code = MegaError.API_EACCESS;
        } else {
            try {
                read = Tree.read(folder);
                code = MegaError.API_OK;
            } catch (IOException ex) {
                code = folder.exists() ? MegaError.API_EACCESS : MegaError.API_ENOENT;
            }
        }
        postStart(listener, new MegaRequest(MegaRequest.TYPE_FETCH_NODES, 0, 0));
        if (read != null) {
            int total = read.all.size();
            int step = Math.max(1, total / 10);
            for (int done = step; done < total; done += step) {
                postUpdate(listener, new MegaRequest(MegaRequest.TYPE_FETCH_NODES, done, total));
            }
            postUpdate(listener, new MegaRequest(MegaRequest.TYPE_FETCH_NODES, total, total));
        }
        log("fetchNodes: " + (read == null ? "error " + code : read.all.size() + " nodos"));
        final Tree result = read;
        final int finalCode = code;
        final MegaRequest finished = new MegaRequest(MegaRequest.TYPE_FETCH_NODES,
                read == null ? 0 : read.all.size(), read == null ? 0 : read.all.size());
        post(() -> {
            if (result != null) tree = result;
            MegaError e = new MegaError(finalCode);
            for (MegaRequestListenerInterface l : requestTargets(listener)) l.onRequestFinish(this, finished, e);
            if (result != null) {
                for (MegaGlobalListenerInterface g : globalListeners) {
                    g.onNodesUpdate(this, new ArrayList<>(result.all));
                }
            }
        });
    }

    // ---------------------------------------------------------------- nodes

    public MegaNode getRootNode() {
        Tree t = tree;
        return t == null ? null : t.root;
    }

    public MegaNode getNodeByHandle(long handle) {
        Tree t = tree;
        return t == null ? null : t.byHandle.get(handle);
    }

    public MegaNode getParentNode(MegaNode node) {
        Tree t = tree;
        if (t == null || node == null || node.getType() == MegaNode.TYPE_ROOT) return null;
        return t.byHandle.get(node.getParentHandle());
    }

    /** "/" for the root, else "/Folder/Sub/name". */
    public String getNodePath(MegaNode node) {
        Tree t = tree;
        if (t == null || node == null) return null;
        MegaNode known = t.byHandle.get(node.getHandle());
        return known == null ? null : known.path;
    }

    public ArrayList<MegaNode> getChildren(MegaNode parent) {
        return getChildren(parent, ORDER_DEFAULT_ASC);
    }

    /** Folders first, then files; each by name, ascending, or descending for ORDER_DEFAULT_DESC. */
    public ArrayList<MegaNode> getChildren(MegaNode parent, int order) {
        Tree t = tree;
        ArrayList<MegaNode> out = new ArrayList<>();
        if (t == null || parent == null) return out;
        List<MegaNode> kids = t.children.get(parent.getHandle());
        if (kids == null) return out;
        out.addAll(kids);
        Comparator<MegaNode> byName = Comparator.comparing(MegaNode::getName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(MegaNode::getName);
        if (order == ORDER_DEFAULT_DESC) byName = byName.reversed();
        Comparator<MegaNode> foldersFirst = Comparator.comparing(n -> n.isFolder() ? 0 : 1);
        Collections.sort(out, foldersFirst.thenComparing(byName));
        return out;
    }

    /** Replaces the characters that file systems refuse (\ / : ? " * < > |) with %xx. */
    public String escapeFsIncompatible(String name) {
        if (name == null) return null;
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if ("\\/:?\"*<>|".indexOf(c) >= 0) {
                sb.append(String.format(Locale.US, "%%%02x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- transfers

    /**
     * Copies the node's file to localPath on a background thread: a folder path (ending in "/" or an
     * existing folder) gets the node's name inside it, anything else is the full target path.
     */
    public void startDownload(final MegaNode node, final String localPath, final MegaTransferListenerInterface listener) {
        totalDownloads.incrementAndGet();
        final String name = node == null ? null : node.getName();
        final File target;
        if (localPath == null) {
            target = null;
        } else if (localPath.endsWith("/") || localPath.endsWith(File.separator) || new File(localPath).isDirectory()) {
            target = new File(localPath, name == null ? "" : name);
        } else {
            target = new File(localPath);
        }
        final long handle = node == null ? -1 : node.getHandle();
        final long size = node == null ? 0 : node.getSize();
        final String targetPath = target == null ? null : target.getAbsolutePath();
        Thread worker = new Thread(() -> {
            long begin = System.nanoTime();
            long done = 0;
            long reported = 0;
            int code = MegaError.API_OK;
            postTransferStart(listener, transferListeners,
                    new MegaTransfer(MegaTransfer.TYPE_DOWNLOAD, name, targetPath, handle, size, 0, 0));
            if (node == null || target == null || node.file == null || !node.isFile()) {
                code = MegaError.API_ENOENT;
            } else if (!node.file.isFile()) {
                code = MegaError.API_ENOENT;
            } else {
                File dir = target.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    code = MegaError.API_EWRITE;
                } else {
                    try (InputStream in = new FileInputStream(node.file)) {
                        try (OutputStream out = new FileOutputStream(target)) {
                            byte[] buf = new byte[64 * 1024];
                            long lastUpdate = 0;
                            int n;
                            while (true) {
                                try {
                                    n = in.read(buf);
                                } catch (IOException ex) {
                                    code = MegaError.API_EREAD;
                                    break;
                                }
                                if (n < 0) break;
                                out.write(buf, 0, n);
                                done += n;
                                countBytes(n);
                                long now = System.nanoTime();
                                if (now - lastUpdate > 200_000_000L) {
                                    lastUpdate = now;
                                    reported = done;
                                    postTransferUpdate(listener, transferListeners, new MegaTransfer(MegaTransfer.TYPE_DOWNLOAD,
                                            name, targetPath, handle, size, done, speed(done, begin)));
                                }
                            }
                        } catch (IOException ex) {
                            code = MegaError.API_EWRITE;
                        }
                    } catch (IOException ex) {
                        code = MegaError.API_EREAD;
                    }
                }
            }
            MegaTransfer last = new MegaTransfer(MegaTransfer.TYPE_DOWNLOAD, name, targetPath, handle, size, done,
                    speed(done, begin));
            if (code == MegaError.API_OK && reported != done) postTransferUpdate(listener, transferListeners, last);
            log("download " + name + " -> " + targetPath + ": " + code);
            postTransferFinish(listener, transferListeners, last, new MegaError(code));
        }, "MegaDownload");
        worker.setDaemon(true);
        worker.start();
    }

    private void postTransferStart(MegaTransferListenerInterface listener, List<MegaTransferListenerInterface> registered,
                                   MegaTransfer transfer) {
        post(() -> {
            for (MegaTransferListenerInterface l : transferTargets(listener, registered)) l.onTransferStart(this, transfer);
        });
    }

    private void postTransferUpdate(MegaTransferListenerInterface listener, List<MegaTransferListenerInterface> registered,
                                    MegaTransfer transfer) {
        post(() -> {
            for (MegaTransferListenerInterface l : transferTargets(listener, registered)) l.onTransferUpdate(this, transfer);
        });
    }

    private void postTransferFinish(MegaTransferListenerInterface listener, List<MegaTransferListenerInterface> registered,
                                    MegaTransfer transfer, MegaError e) {
        post(() -> {
            for (MegaTransferListenerInterface l : transferTargets(listener, registered)) l.onTransferFinish(this, transfer, e);
        });
    }

    private static long speed(long bytes, long beginNanos) {
        long elapsed = System.nanoTime() - beginNanos;
        return elapsed <= 0 ? 0 : bytes * 1_000_000_000L / elapsed;
    }

    private void countBytes(long n) {
        synchronized (speedSamples) {
            speedSamples.addLast(new long[]{System.nanoTime(), n});
        }
    }

    /** Bytes per second moved by downloads and by the HTTP server over the last second. */
    public long getCurrentDownloadSpeed() {
        long since = System.nanoTime() - 1_000_000_000L;
        long sum = 0;
        synchronized (speedSamples) {
            while (!speedSamples.isEmpty() && speedSamples.peekFirst()[0] < since) speedSamples.removeFirst();
            for (long[] s : speedSamples) sum += s[1];
        }
        return sum;
    }

    /** Downloads started so far (copies and files served by the HTTP server). */
    public int getTotalDownloads() {
        return totalDownloads.get();
    }

    // ---------------------------------------------------------------- local HTTP server

    public void useHttpsOnly(boolean httpsOnly) {
        // The flag is only stored and handed back by usingHttpsOnly; downloads and the HTTP server
        // ignore it, whereas in the SDK it makes transfers go over HTTPS.
        this.httpsOnly = httpsOnly;
    }

    public boolean usingHttpsOnly() {
        return httpsOnly;
    }

    /** Kept for the caller; the stand-in serves every file of the drive whatever the mode. */
    public void httpServerSetRestrictedMode(int mode) {
        restrictedMode = mode;
    }

    /** Starts (or moves to another port) the server; it listens on 127.0.0.1 only. */
    public boolean httpServerStart(boolean localOnly, int port) {
        ServerSocket current = server;
        if (current != null && !current.isClosed()) {
            if (serverPort == port) return true;
            httpServerStop();
        }
        try {
            final ServerSocket ss = new ServerSocket();
            synchronized (boundPorts) {
                ServerSocket previous = boundPorts.remove(port);
                if (previous != null) previous.close();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                boundPorts.put(ss.getLocalPort(), ss);
            }
            server = ss;
            serverPort = ss.getLocalPort();
            Thread acceptor = new Thread(() -> acceptLoop(ss), "MegaHttpServer");
            acceptor.setDaemon(true);
            acceptor.start();
            log("httpServerStart: 127.0.0.1:" + serverPort);
            return true;
        } catch (IOException | IllegalArgumentException ex) {
            log("httpServerStart: " + ex);
            return false;
        }
    }

    /** The port while the server runs, 0 otherwise. */
    public int httpServerIsRunning() {
        ServerSocket current = server;
        return current != null && !current.isClosed() ? serverPort : 0;
    }

    public void httpServerStop() {
        ServerSocket current = server;
        synchronized (boundPorts) {
            boundPorts.remove(serverPort, current);
        }
        server = null;
        serverPort = 0;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** http://127.0.0.1:port/handle/name for a file while the server runs, else null (the server also answers /cleanname). */
    public String httpServerGetLocalLink(MegaNode node) {
        int port = httpServerIsRunning();
        if (node == null || port == 0 || !node.isFile()) return null;
        String name;
        try {
            name = URLEncoder.encode(node.getName(), "UTF-8").replace("+", "%20");
        } catch (IOException ex) {
            return null;
        }
        // The handle goes into the link in decimal, which serve() parses back with Long.parseLong;
        // the SDK's links carry the node handle in its base64 form instead.
        return "http://127.0.0.1:" + port + "/" + node.getHandle() + "/" + name;
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            final Socket socket;
            try {
                socket = ss.accept();
            } catch (IOException ex) {
                break;
            }
            Thread t = new Thread(() -> serve(socket), "MegaHttpClient");
            t.setDaemon(true);
            t.start();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(15000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) return;
            String header;
            // Headers, Range among them, are read and dropped, so every GET gets the whole file
            // with 200 OK; the SDK's server answers Range requests with partial content, which
            // players rely on to seek.
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                // headers are not needed
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            if (q >= 0) target = target.substring(0, q);
            if (!method.equals("GET") && !method.equals("HEAD")) {
                respond(out, "405 Method Not Allowed", "Metodo no permitido");
                return;
            }
            MegaNode node = null;
            String[] segs = target.split("/");
            if (segs.length >= 2) {
                try {
                    node = getNodeByHandle(Long.parseLong(segs[1]));
                } catch (NumberFormatException ignored) {
                }
            }
            if (node == null && segs.length == 2) node = byCleanName(java.net.URLDecoder.decode(segs[1], "UTF-8"));
            if (node == null || !node.isFile() || node.file == null || !node.file.isFile()) {
                respond(out, "404 Not Found", "No encontrado");
                return;
            }
            sendFile(out, node, target, method.equals("HEAD"));
        } catch (IOException ex) {
            log("http: " + ex);
        }
    }

    /** A single-segment link names a file by its name without whitespace and without [^a-zA-Z0-9.]. */
    private MegaNode byCleanName(String clean) {
        Tree t = tree;
        if (t == null) return null;
        for (MegaNode n : t.all) {
            if (n.isFile() && n.getName().replaceAll("\\s", "").replaceAll("[^a-zA-Z0-9.]+", "").equals(clean)) return n;
        }
        return null;
    }

    private static void respond(OutputStream out, String status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + b.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        String ext = lower.contains(".") ? lower.substring(lower.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "mp4":
            case "m4v":
                return "video/mp4";
            case "mkv":
                return "video/x-matroska";
            case "avi":
                return "video/x-msvideo";
            case "flv":
                return "video/x-flv";
            case "srt":
                return "application/x-subrip";
            case "txt":
                return "text/plain";
            default:
                return "application/octet-stream";
        }
    }

    private void sendFile(OutputStream out, MegaNode node, String urlPath, boolean headOnly) throws IOException {
        long size = node.file.length();
        String head = "HTTP/1.1 200 OK\r\nContent-Type: " + contentType(node.getName()) + "\r\nContent-Length: "
                + size + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (headOnly) {
            out.flush();
            return;
        }
        totalDownloads.incrementAndGet();
        final String name = node.getName();
        final long handle = node.getHandle();
        long begin = System.nanoTime();
        long done = 0;
        int code = MegaError.API_OK;
        postTransferStart(null, httpListeners,
                new MegaTransfer(MegaTransfer.TYPE_LOCAL_HTTP_DOWNLOAD, name, urlPath, handle, size, 0, 0));
        try (InputStream in = new FileInputStream(node.file)) {
            byte[] buf = new byte[64 * 1024];
            long lastUpdate = 0;
            int n;
            while ((n = in.read(buf)) >= 0) {
                try {
                    out.write(buf, 0, n);
                } catch (IOException ex) {
                    code = MegaError.API_EWRITE;
                    break;
                }
                done += n;
                countBytes(n);
                long now = System.nanoTime();
                if (now - lastUpdate > 200_000_000L) {
                    lastUpdate = now;
                    postTransferUpdate(null, httpListeners, new MegaTransfer(MegaTransfer.TYPE_LOCAL_HTTP_DOWNLOAD,
                            name, urlPath, handle, size, done, speed(done, begin)));
                }
            }
            out.flush();
        } catch (IOException ex) {
            if (code == MegaError.API_OK) code = MegaError.API_EREAD;
        }
        postTransferFinish(null, httpListeners, new MegaTransfer(MegaTransfer.TYPE_LOCAL_HTTP_DOWNLOAD, name, urlPath,
                handle, size, done, speed(done, begin)), new MegaError(code));
    }

    // ---------------------------------------------------------------- node tree

    /** The nodes read from the drive folder in one fetch; not changed afterwards. */
    private static final class Tree {
        MegaNode root;
        final Map<Long, MegaNode> byHandle = new HashMap<>();
        final Map<Long, List<MegaNode>> children = new HashMap<>();
        final List<MegaNode> all = new ArrayList<>();

        static Tree read(File folder) throws IOException {
            Tree t = new Tree();
            if (folder.listFiles() == null) throw new IOException("No se puede leer " + folder);
            long rootHandle = handleFor("");
            t.root = new MegaNode("Unidad", rootHandle, -1, MegaNode.TYPE_ROOT, 0, folder, "/");
            t.add(t.root);
            t.walk(folder, t.root, "");
            return t;
        }

        private void add(MegaNode node) {
            byHandle.put(node.getHandle(), node);
            all.add(node);
        }

        private void walk(File dir, MegaNode parent, String rel) {
            File[] files = dir.listFiles();
            List<MegaNode> kids = new ArrayList<>();
            children.put(parent.getHandle(), kids);
            if (files == null) return;
            for (File f : files) {
                String childRel = rel.isEmpty() ? f.getName() : rel + "/" + f.getName();
                boolean folder = f.isDirectory();
                MegaNode node = new MegaNode(f.getName(), handleFor(childRel), parent.getHandle(),
                        folder ? MegaNode.TYPE_FOLDER : MegaNode.TYPE_FILE, folder ? 0 : f.length(), f, "/" + childRel);
                add(node);
                kids.add(node);
                if (folder) walk(f, node, childRel);
            }
        }

        /** 48 bits of the SHA-1 of the path relative to the drive folder: positive, never -1. */
        static long handleFor(String rel) {
            try {
                byte[] d = MessageDigest.getInstance("SHA-1").digest(rel.getBytes(StandardCharsets.UTF_8));
                long h = 0;
                for (int i = 0; i < 6; i++) h = (h << 8) | (d[i] & 0xff);
                return h == 0 ? 1 : h;
            } catch (NoSuchAlgorithmException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
