/*
 * Tests product and allergen images. They are copied from SMB shares into Pictures/codigos and its
 * alergenos subfolder. At startup they are moved from the old imagenes folder under the app's data
 * directory, and they are shown in the catalogue. The @Before sets up external storage as a tablet
 * has it. The helpers write images of a known size, fill the network settings, and run the copy
 * menu until both of its progress dialogs close. Assertions tell files apart by their pixel width.
 */
package com.talnofen.distribucion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Product and allergen images: copied from the SMB shares, moved from the old folder, shown. */
@RunWith(RobolectricTestRunner.class)
public class ImagenesTest extends Escenario {

    private File codigos;
    /**
     * Allergen icons live in a subfolder of codigos.
     */
    private File alergenos;

    @Before
    public void almacenamiento() {
        // Makes Environment report external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a tablet, the user has an external storage folder, the app's uid names its package
        // and the app has no all-files access (Environment.isExternalStorageManager asks).
        ShadowEnvironment.addExternalDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent());
        android.app.Application aplicacion = RuntimeEnvironment.getApplication();
        shadowOf(aplicacion.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), aplicacion.getPackageName());
        shadowOf(aplicacion.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), aplicacion.getPackageName(),
                android.app.AppOpsManager.MODE_ERRORED);
        // Resolved after the external dir is added, so it lies inside that folder.
        codigos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "codigos");
        alergenos = new File(codigos, "alergenos");
    }

    /** A PNG of the given size (its file name may say .jpg or .gif: the decoders read the content). */
    static void imagen(File fichero, int ancho, int alto) throws Exception {
        // Creates parent folders, so nested names such as viejas/c001.jpg or
        // alergenos/pescado_si.png can be written.
        fichero.getParentFile().mkdirs();
        // A blank RGB image: only its width and height matter, since ancho() reads them back from
        // the shown bitmap.
        ImageIO.write(new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB), "png", fichero);
    }

    /**
     * password lets a test use a wrong key, and recursoFotos lets it point the product path at a
     * share that does not exist.
     */
    private void ajustes(String password, String recursoFotos) {
        // Menu item 8 opens the screen whose network fields are filled below.
        menu(8);
        ((EditText) app.findViewById(R.id.edt_usr_red)).setText(SambaPrueba.USUARIO);
        ((EditText) app.findViewById(R.id.edt_pwd_red)).setText(password);
        ((EditText) app.findViewById(R.id.edt_ruta_red)).setText(SambaPrueba.ruta(recursoFotos));
        ((EditText) app.findViewById(R.id.edt_ruta_red_alergenos)).setText(SambaPrueba.ruta("alergenos"));
        // Accepting stores the four values before a copy is started.
        pulsar(R.id.btn_cfg_aceptar);
    }

    /** Menu Copiar imágenes; done when both copies (allergens, then products) have closed their dialogs. */
    private void copiarYEsperar() {
        // ShadowDialog keeps every dialog shown in the test, so only those added after this point
        // count for this run.
        int antes = ShadowDialog.getShownDialogs().size();
        menu(7);
        // Polls for up to 60 seconds, idling the main looper every 50 ms while the copies run in
        // the background.
        esperar(() -> {
            java.util.List<Dialog> nuevos = ShadowDialog.getShownDialogs().subList(antes, ShadowDialog.getShownDialogs().size());
            // Done when exactly two new ProgressDialogs have been shown and closed, one for each
            // copy.
            return nuevos.stream().filter(d -> d instanceof ProgressDialog && !d.isShowing()).count() == 2;
        }, 60000);
    }

    @Test
    public void copiarImagenesTraeLasNuevasOCambiadasDeLosRecursos() throws Exception {
        File fotos = SambaPrueba.carpeta("fotos");
        File iconos = SambaPrueba.carpeta("alergenos");
        // The product share gets two top-level images, one image inside a subfolder, and a text
        // file.
        imagen(new File(fotos, "a001.jpg"), 40, 30);
        imagen(new File(fotos, "b002.png"), 20, 20);
        imagen(new File(fotos, "viejas/c001.jpg"), 10, 10);
        Files.writeString(new File(fotos, "leeme.txt").toPath(), "no es una imagen");
        // Two allergen icons go to the allergen share.
        imagen(new File(iconos, "gluten_si.png"), 8, 8);
        imagen(new File(iconos, "frutos_no.png"), 8, 8);
        instalarDatos();
        entrarConServidor("TAB-IMAGENES");
        ajustes(SambaPrueba.PASSWORD, "fotos");
        copiarYEsperar();
        // The copy is byte for byte the same as the share's file.
        assertArrayEquals(Files.readAllBytes(new File(fotos, "a001.jpg").toPath()), Files.readAllBytes(new File(codigos, "a001.jpg").toPath()));
        assertTrue(new File(codigos, "b002.png").isFile());
        // Only top-level image files come over: the text file, the subfolder and the image inside
        // it do not.
        assertFalse(new File(codigos, "leeme.txt").exists());
        assertFalse(new File(codigos, "viejas").exists());
        assertFalse(new File(codigos, "c001.jpg").exists());
        assertTrue(new File(alergenos, "gluten_si.png").isFile() && new File(alergenos, "frutos_no.png").isFile());

        // Second run: only what is new or changed comes again.
        byte[] local = Files.readAllBytes(new File(codigos, "a001.jpg").toPath());
        // Flips the last bit of the local copy so it differs from the share's file.
        local[local.length - 1] ^= 1;
        Files.write(new File(codigos, "a001.jpg").toPath(), local);
        new File(codigos, "a001.jpg").setLastModified(System.currentTimeMillis() + 3600_000);
        imagen(new File(fotos, "b002.png"), 22, 20);
        // A file that appears on the share only now, named .gif, is also picked up on the second
        // run.
        imagen(new File(fotos, "c002.gif"), 12, 12);
        copiarYEsperar();
        assertArrayEquals(local, Files.readAllBytes(new File(codigos, "a001.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(fotos, "b002.png").toPath()), Files.readAllBytes(new File(codigos, "b002.png").toPath()));
        assertTrue(new File(codigos, "c002.gif").isFile());
    }

    @Test
    public void copiarImagenesSinAccesoAvisaDelError() throws Exception {
        instalarDatos();
        entrarConServidor("TAB-IMAGENES");
        // A wrong password ends the copy with the image-server error toast.
        ajustes("otra-clave", "fotos");
        copiarYEsperar();
        assertEquals(texto(R.string.error_conexion_servidor_img), toast());

        // The right password but a missing share gives the same toast.
        ajustes(SambaPrueba.PASSWORD, "no-existe");
        copiarYEsperar();
        assertEquals(texto(R.string.error_conexion_servidor_img), toast());
    }

    @Test
    public void alArrancarLasImagenesDeLaCarpetaAntiguaPasanAPictures() throws Exception {
        // The old folder under the app's data directory.
        File antigua = new File(APP, "imagenes");
        imagen(new File(antigua, "a002.jpg"), 16, 16);
        imagen(new File(antigua, "alergenos/pescado_si.png"), 8, 8);
        // Only starting the activity is needed: the move happens before any login.
        arrancar();
        assertTrue(new File(codigos, "a002.jpg").isFile());
        assertFalse(new File(antigua, "a002.jpg").exists());
        assertTrue(new File(alergenos, "pescado_si.png").isFile());
        assertFalse(new File(antigua, "alergenos/pescado_si.png").exists());
    }

    /**
     * Returns the width of the bitmap a view shows, or -1 when it holds no bitmap.
     */
    private static int ancho(ImageView vista) {
        Drawable d = vista.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    @Test
    public void catalogoMuestraFotosYAlergenos() throws Exception {
        imagen(new File(codigos, "a001.jpg"), 40, 30);
        imagen(new File(codigos, "c001.jpg"), 36, 30);
        // C001 has gluten with cal_nocont 0 and nuts with 1: the catalogue draws the second list
        // first with ale_fotsi, then the first with ale_fotno.
        imagen(new File(alergenos, "frutos_si.png"), 9, 9);
        imagen(new File(alergenos, "gluten_no.png"), 11, 11);
        instalarDatos();
        entrarConServidor("TAB-CATALOGO");
        // Menu item 10 opens the catalogue list read next.
        menu(10);
        ListView lista = app.findViewById(R.id.list_codigos_catalogo);
        View a001 = lista.getAdapter().getView(0, null, lista);
        assertEquals("A001", ((TextView) a001.findViewById(R.id.catalogo_clave)).getText().toString());
        // 40 is the width of a001.jpg written above.
        assertEquals(40, ancho(a001.findViewById(R.id.catalogo_foto)));
        View a002 = lista.getAdapter().getView(1, null, lista);
        // A002 has no image file written, so the 64-pixel width is what its row shows in place of
        // one.
        assertEquals(64, ancho(a002.findViewById(R.id.catalogo_foto)));
        // Position 4 of the catalogue is C001.
        View c001 = lista.getAdapter().getView(4, null, lista);
        assertEquals("C001", ((TextView) c001.findViewById(R.id.catalogo_clave)).getText().toString());
        ImageView frutos = c001.findViewById(R.id.catalogo_alergeno_1);
        // The icons differ in width, 9 for frutos_si and 11 for gluten_no, so these checks tell
        // which file each slot loaded.
        assertEquals(9, ancho(frutos));
        assertEquals(11, ancho(c001.findViewById(R.id.catalogo_alergeno_2)));
        // Tapping an allergen icon shows the allergen's name in a dialog.
        frutos.performClick();
        idle();
        assertEquals("Frutos de cáscara", mensajeDialogo());

        // A long press on C001 opens a popup with the product's photo.
        tocar(lista, 4, true);
        View foto = popup().getContentView();
        assertEquals("GALLETAS MARIA 800G", ((TextView) foto.findViewById(R.id.txt_foto_nombre)).getText().toString());
        // 36 is the width of c001.jpg.
        assertEquals(36, ancho(foto.findViewById(R.id.img_codigo)));
        // btn_foto_mas moves the popup to the next product, so the name changes.
        foto.findViewById(R.id.btn_foto_mas).performClick();
        idle();
        assertEquals("ATUN EN ACEITE PACK 3", ((TextView) popup().getContentView().findViewById(R.id.txt_foto_nombre)).getText().toString());
    }
}
