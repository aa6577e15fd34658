package com.talnofen.distribucion;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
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

    /**
     * The data file as the stand-in server generates it, from stubs/84a00pda.sql, installed where
     * the app opens it.
     */
    static void instalarDatos() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(DATABASES, "84a00pda.db"), null);
        StringBuilder script = new StringBuilder();
        for (String linea : Files.readAllLines(Path.of("stubs", "84a00pda.sql"), StandardCharsets.UTF_8)) {
            int comentario = linea.indexOf("--");
            script.append(comentario >= 0 ? linea.substring(0, comentario) : linea).append('\n');
        }
        for (String sentencia : script.toString().split(";\\s*\n")) {
            if (!sentencia.isBlank()) db.execSQL(sentencia);
        }
        db.execSQL("INSERT INTO version (ver_hora) VALUES ('01/12/2026 08:30:00')");
        db.close();
    }

    /** Runs SQL on the app's data file, as a test's own setting. */
    static void sql(String sentencia, Object... valores) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(DATABASES, "84a00pda.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sentencia, valores);
        db.close();
    }

    /** The first column of the first row of a query on a database of the app's. */
    static String consultar(File fichero, String consulta, String... argumentos) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(fichero.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(consulta, argumentos)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    static String datos(String consulta, String... argumentos) {
        return consultar(new File(DATABASES, "84a00pda.db"), consulta, argumentos);
    }

    /** Sets a value of the app's network settings (usuarios.config), as the settings screen does. */
    static void configurar(String campo, String valor) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(DATABASES, "usuarios").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues valores = new ContentValues();
        valores.put(campo, valor);
        db.update("config", valores, null, null);
        db.close();
    }

    /** Starts the app, points it at the stand-in server with a serial number, and logs in. */
    Principal entrarConServidor(String serie) {
        return entrarConServidor(ServidorPrueba.direccion(), serie);
    }

    /** The same, with the server at another address. */
    Principal entrarConServidor(String direccion, String serie) {
        arrancar();
        configurar("ip_externa", direccion);
        configurar("ip_interna", direccion);
        configurar("numero_serie", serie);
        entrar("0000");
        return app;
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

    void menu(int id) {
        shadowOf(app).clickMenuItem(id);
        idle();
    }

    /** Idles the main looper until the condition holds (the app's background tasks sleep on purpose). */
    static void esperar(BooleanSupplier condicion, long milisegundos) {
        long fin = System.currentTimeMillis() + milisegundos;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Taps (or long-presses) a row of a list as the user would, after the list drew all its rows. */
    static void tocar(AdapterView<?> lista, int posicion, boolean largo) {
        for (int i = 0; i < lista.getCount(); i++) lista.getAdapter().getView(i, null, lista);
        long id = lista.getAdapter().getItemId(posicion);
        if (largo) lista.getOnItemLongClickListener().onItemLongClick(lista, null, posicion, id);
        else lista.performItemClick(null, posicion, id);
        idle();
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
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

    /** The layout the app shows now (its own id_pantalla). */
    int pantalla() {
        try {
            java.lang.reflect.Field f = Principal.class.getDeclaredField("id_pantalla");
            f.setAccessible(true);
            return f.getInt(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
