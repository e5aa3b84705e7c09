/*
 * Film screen that, unlike its ActivityVideo base, handles Back by starting a new PeliculasServNew
 * and finishing itself.
 */
package com.nortevia.cineathome;

import android.content.Intent;

/**
 * Film screen of the catalogue (PeliculasServNew, through Splash1). Back returns to the
 * catalogue, which scrolls to the position it saved.
 */
public class PelisVideo extends ActivityVideo {

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, PeliculasServNew.class));
        finish();
    }
}
