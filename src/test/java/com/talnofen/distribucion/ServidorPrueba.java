package com.talnofen.distribucion;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * The company web service's stand-in (stubs/ServidorEmpresa.java), started once as its own process
 * on a free loopback port and stopped when the tests end. What it receives is read back from its
 * recibido.db.
 */
final class ServidorPrueba {

    private static int puerto;
    private static File trabajo;

    private ServidorPrueba() {}

    static synchronized String direccion() {
        if (puerto == 0) arrancar();
        return "127.0.0.1:" + puerto;
    }

    static File trabajo() {
        direccion();
        return trabajo;
    }

    /** The first column of the first row of a query on what the server has received, or null. */
    static String recibido(String consulta, String... argumentos) {
        File bd = new File(trabajo(), "recibido.db");
        return bd.exists() ? Escenario.consultar(bd, consulta, argumentos) : null;
    }

    /**
     * Waits until a process just started listens on its loopback port, and has it stopped when the
     * tests end.
     */
    static void esperarPuerto(Process proceso, int puerto, File registro) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread(proceso::destroy));
        long fin = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket prueba = new Socket("127.0.0.1", puerto)) {
                return;
            } catch (java.io.IOException todaviaNo) {
                if (!proceso.isAlive() || System.currentTimeMillis() > fin) {
                    throw new IllegalStateException(proceso.info().command().orElse("") + " no arranca: "
                            + Files.readString(registro.toPath()));
                }
                Thread.sleep(100);
            }
        }
    }

    private static void arrancar() {
        try {
            try (ServerSocket libre = new ServerSocket(0)) {
                puerto = libre.getLocalPort();
            }
            trabajo = Files.createTempDirectory("servidor-empresa").toFile();
            String java = System.getProperty("java.home") + "/bin/java";
            Process proceso = new ProcessBuilder(java, "-cp", System.getProperty("sqlite.jdbc"),
                    "stubs/ServidorEmpresa.java", String.valueOf(puerto), trabajo.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(trabajo, "servidor.log")).start();
            esperarPuerto(proceso, puerto, new File(trabajo, "servidor.log"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
