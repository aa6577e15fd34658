package com.talnofen.distribucion;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's Samba on loopback, as the image shares the app copies from: its own smbd with a
 * private configuration and folders (shares "fotos" and "alergenos"), a user with a password,
 * SMB1 as jcifs 1.3.17 speaks it. Stopped by its own pid when the tests end.
 */
final class SambaPrueba {

    static final String USUARIO = "tabletfotos";
    static final String PASSWORD = "Fotos2026";

    private static int puerto;
    private static File base;

    private SambaPrueba() {}

    /**
     * synchronized so concurrent callers cannot start two servers. The result is the local folder
     * behind share recurso.
     */
    static synchronized File carpeta(String recurso) {
        if (puerto == 0) arrancar();
        return new File(base, recurso);
    }

    static String ruta(String recurso) {
        // Called only to start the server if needed; the folder it returns is discarded.
        carpeta(recurso);
        return "smb://127.0.0.1:" + puerto + "/" + recurso + "/";
    }

    private static void ejecutar(String entrada, String... orden) throws Exception {
        Process p = new ProcessBuilder(orden).redirectErrorStream(true).start();
        // smbpasswd -s reads the password twice from standard input. Closing the stream ends that
        // input, and commands with no input get end of input at once.
        if (entrada != null) p.getOutputStream().write(entrada.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // Output is read fully before waitFor so a verbose command cannot block on a full pipe. It
        // becomes the exception text on a non-zero exit.
        String salida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", orden) + ": " + salida);
    }

    private static void arrancar() {
        try {
            // Binding port 0 lets the system choose a free port, which is released again and
            // written into the configuration for smbd.
            try (ServerSocket libre = new ServerSocket(0)) {
                puerto = libre.getLocalPort();
            }
            base = Files.createTempDirectory("samba").toFile();
            for (String d : new String[] {"lock", "state", "cache", "pid", "private", "ncalrpc", "log", "fotos", "alergenos"}) {
                new File(base, d).mkdirs();
            }
            ejecutar(null, "chmod", "-R", "755", base.getPath());
            String b = base.getPath();
            String conf = "[global]\n server role = standalone server\n server min protocol = NT1\n interfaces = lo\n"
                    + " bind interfaces only = yes\n smb ports = " + puerto + "\n disable netbios = yes\n"
                    + " lock directory = " + b + "/lock\n state directory = " + b + "/state\n cache directory = " + b + "/cache\n"
                    + " pid directory = " + b + "/pid\n private dir = " + b + "/private\n ncalrpc dir = " + b + "/ncalrpc\n"
                    + " passdb backend = tdbsam:" + b + "/private/passdb.tdb\n log file = " + b + "/log/log.smbd\n"
                    + " load printers = no\n printing = bsd\n printcap name = /dev/null\n disable spoolss = yes\n"
                    + "[fotos]\n path = " + b + "/fotos\n read only = yes\n"
                    + "[alergenos]\n path = " + b + "/alergenos\n read only = yes\n";
            File smbConf = new File(base, "smb.conf");
            Files.writeString(smbConf.toPath(), conf);
            // smbpasswd -a needs an existing system account, so the user is created only when id
            // reports it missing.
            if (new ProcessBuilder("id", USUARIO).start().waitFor() != 0) {
                ejecutar(null, "useradd", "--no-create-home", "-s", "/usr/sbin/nologin", USUARIO);
            }
            ejecutar(PASSWORD + "\n" + PASSWORD + "\n", "smbpasswd", "-c", smbConf.getPath(), "-s", "-a", USUARIO);
            Process smbd = new ProcessBuilder("smbd", "--foreground", "-l", b + "/log", "-s", smbConf.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(base, "smbd.out")).start();
            ServidorPrueba.esperarPuerto(smbd, puerto, new File(base, "smbd.out"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
