/*
 * Startup tests: the app opens on the password screen and asks for its missing permissions in one
 * request. A wrong password is refused and "0000" is accepted. The exit question can be declined
 * from the cancel button, the back key and the menu, and coming back from the background asks for
 * the password again. Each test starts the activity through arrancar() on the folders that
 * Escenario empties before each test.
 */
package com.talnofen.distribucion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest extends Escenario {

    @Test
    public void arrancaEnLaPantallaDePasswordYEntraConElPasswordPorDefecto() {
        arrancar();
        // pantalla() reads the activity's own id_pantalla by reflection, so this checks the screen
        // the app thinks it shows.
        assertEquals(R.layout.pantalla_password, pantalla());
        assertNotNull(shadowOf(app).getOptionsMenu().findItem(0));
        // The missing permissions are asked for at once: a second request would be dropped.
        android.content.Intent permisos = shadowOf(app).getNextStartedActivity();
        assertEquals(java.util.Arrays.asList(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE),
                java.util.Arrays.asList(permisos.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));

        // "1234" is refused: an error toast appears and the screen stays the same.
        entrar("1234");
        assertEquals(texto(R.string.error_usuario), toast());
        assertEquals(R.layout.pantalla_password, pantalla());

        entrar("0000");
        assertEquals(R.layout.pantalla_principal, pantalla());
        // No data file yet: the download is offered.
        assertEquals(texto(R.string.error_conectar_bd), mensajeDialogo());
    }

    @Test
    public void salirPreguntaYNoMantieneLaAplicacion() {
        arrancar();
        pulsar(R.id.btn_cancela_usuario);
        assertEquals(texto(R.string.pregunta_salir), mensajeDialogo());
        // The negative answer keeps the app open on the password screen.
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.layout.pantalla_password, pantalla());

        entrar("0000");
        // Dismisses the dialog shown right after login, so the next dialog read is the exit
        // question.
        responder(DialogInterface.BUTTON_NEGATIVE);
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(texto(R.string.pregunta_salir), mensajeDialogo());
        responder(DialogInterface.BUTTON_NEGATIVE);

        // Menu item 9 raises the same question; idle() runs the work it posts.
        shadowOf(app).clickMenuItem(9);
        idle();
        assertEquals(texto(R.string.pregunta_salir), mensajeDialogo());
        responder(DialogInterface.BUTTON_NEGATIVE);
        // All three refusals leave the activity running on the main screen.
        assertTrue(!app.isFinishing());
        assertEquals(R.layout.pantalla_principal, pantalla());
    }

    @Test
    public void volverALaAplicacionPideElPassword() {
        arrancar();
        entrar("0000");
        responder(DialogInterface.BUTTON_NEGATIVE);
        // Drives the activity to the background and back; idle() lets the resume work finish
        // before the screen is checked.
        controlador.pause().stop().restart().start().resume();
        idle();
        assertEquals(R.layout.pantalla_password, pantalla());
    }
}
