package com.talnofen.distribucion;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Common ground of the tests: the app's fixed folder /data/data/com.talnofen.distribucion/ as a
 * tablet has it (files/ is the same folder as getFilesDir()), started clean, and the activity that
 * the manifest launches.
 */
public abstract class Escenario {

    static final File APP = new File("/data/data/com.talnofen.distribucion");
    static final File DATABASES = new File(APP, "databases");
    static final File FILES = new File(APP, "files");

    ActivityController<Principal> controlador;
    Principal app;

    @Before
    public void prepararCarpetas() throws Exception {
        DATABASES.mkdirs();
        for (File f : DATABASES.listFiles()) f.delete();
        Files.deleteIfExists(FILES.toPath());
        File interna = RuntimeEnvironment.getApplication().getFilesDir();
        interna.mkdirs();
        Files.createSymbolicLink(FILES.toPath(), interna.toPath());
    }

    @After
    public void cerrar() {
        if (controlador != null) {
            try {
                controlador.pause().stop().destroy();
            } catch (RuntimeException ignorada) {
                // The activity may already be gone.
            }
        }
    }

    Principal arrancar() {
        controlador = Robolectric.buildActivity(Principal.class).setup();
        app = controlador.get();
        return app;
    }

    void entrar(String password) {
        ((EditText) app.findViewById(R.id.editPassword)).setText(password);
        pulsar(R.id.btn_acepta_usuario);
    }

    void pulsar(int id) {
        ((Button) app.findViewById(id)).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String mensajeDialogo() {
        AlertDialog d = dialogo();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static void responder(int boton) {
        dialogo().getButton(boton).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String texto(int id) {
        return app.getString(id);
    }

    int pantalla() {
        return shadowOf(app).getContentView() == null ? 0 : idPantalla();
    }

    private int idPantalla() {
        try {
            java.lang.reflect.Field f = Principal.class.getDeclaredField("id_pantalla");
            f.setAccessible(true);
            return f.getInt(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
