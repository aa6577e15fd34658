/*
 * Stand-in for the company's web service (executara06.asp), which can't be had here.
 *
 * A small HTTP server on a loopback port that answers the calls the app makes:
 *   GET  /                                                  200, so the LAN check passes
 *   GET  /executara06.asp?metode=generar_fitxer&pda=..[&ruta=..][&datos=agente]
 *                                                           a new file set; its code in <body>
 *   GET  /<code>/84a00pda.zip                               the zip holding 84a00pda.db
 *   POST /executara06.asp?metode=gravar_comandes  comanda=  the orders XML, kept; "Correcto"
 *   POST /executara06.asp?metode=gravar_notes     notes=    the notes XML, kept; "Correcto"
 *   GET  /executara06.asp?metode=obtenir_fra&numero=..      the invoice PDF in Base64, or ERROR
 *
 * The data file is generated at each request from 84a00pda.sql (beside this file) with
 * sqlite-jdbc. What is posted is kept in recibido.db in the work folder (tables cabecera,
 * pedidos, nota, each with the agent and the posted fields as text).
 *
 * Run from the project's root (Java 17, sqlite-jdbc on the class path):
 *   java -cp sqlite-jdbc.jar stubs/ServidorEmpresa.java PORT WORK_FOLDER
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServidorEmpresa {

    /** The data, read from the folder the server is started in (the project's root). */
    private static final Path SQL = Path.of("stubs", "84a00pda.sql");

    private final Path trabajo;
    private int siguiente = 0;

    ServidorEmpresa(Path trabajo) {
        this.trabajo = trabajo;
    }

    public static void main(String[] args) throws Exception {
        int puerto = Integer.parseInt(args[0]);
        Path trabajo = Path.of(args[1]);
        Files.createDirectories(trabajo);
        ServidorEmpresa servidor = new ServidorEmpresa(trabajo);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.createContext("/", servidor::atender);
        http.start();
        System.out.println("ServidorEmpresa escuchando en 127.0.0.1:" + puerto);
    }

    private synchronized void atender(HttpExchange peticion) throws IOException {
        try {
            String ruta = peticion.getRequestURI().getPath();
            Map<String, String> parametros = parametros(peticion.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            if (ruta.equals("/")) {
                responder(peticion, 200, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (ruta.equals("/executara06.asp")) {
                String metodo = parametros.getOrDefault("metode", "");
                switch (metodo) {
                    case "generar_fitxer" -> responder(peticion, 200, pagina(generar(parametros)), "text/html");
                    case "gravar_comandes" -> responder(peticion, 200, texto(guardar(formulario(peticion).get("comanda"))), "text/plain");
                    case "gravar_notes" -> responder(peticion, 200, texto(guardar(formulario(peticion).get("notes"))), "text/plain");
                    case "obtenir_fra" -> responder(peticion, 200, texto(factura(parametros.getOrDefault("numero", ""))), "text/plain");
                    default -> responder(peticion, 400, texto("ERROR: metode " + metodo), "text/plain");
                }
            } else {
                Path fichero = trabajo.resolve(ruta.substring(1)).normalize();
                if (fichero.startsWith(trabajo) && Files.isRegularFile(fichero)) {
                    responder(peticion, 200, Files.readAllBytes(fichero), "application/zip");
                } else {
                    responder(peticion, 404, texto("No encontrado"), "text/plain");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            responder(peticion, 500, texto("ERROR: " + e), "text/plain");
        }
    }

    /** generar_fitxer: a new code (one letter, three digits) naming a folder with the zip. */
    private String generar(Map<String, String> parametros) throws Exception {
        String pda = parametros.getOrDefault("pda", "").trim();
        if (pda.isEmpty()) {
            return "ERROR: falta pda";
        }
        String codigo = String.format("%c%03d", (char) ('a' + (siguiente / 1000) % 26), siguiente % 1000);
        siguiente++;
        Path carpeta = Files.createDirectories(trabajo.resolve(codigo));
        Path bd = carpeta.resolve("84a00pda.db");
        Files.deleteIfExists(bd);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + bd)) {
            ejecutar(c, Files.readString(SQL, StandardCharsets.UTF_8));
            try (PreparedStatement version = c.prepareStatement("INSERT INTO version (ver_hora) VALUES (?)")) {
                version.setString(1, LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
                version.executeUpdate();
            }
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(carpeta.resolve("84a00pda.zip")))) {
            zip.putNextEntry(new ZipEntry("84a00pda.db"));
            zip.write(Files.readAllBytes(bd));
            zip.closeEntry();
        }
        Files.writeString(carpeta.resolve("peticion.txt"), parametros.toString());
        return codigo;
    }

    /** Runs a script whose statements end a line with ';' (comments start with --). */
    static void ejecutar(Connection c, String script) throws SQLException {
        StringBuilder sin_comentarios = new StringBuilder();
        for (String linea : script.split("\n")) {
            int comentario = linea.indexOf("--");
            sin_comentarios.append(comentario >= 0 ? linea.substring(0, comentario) : linea).append('\n');
        }
        try (Statement s = c.createStatement()) {
            for (String sentencia : sin_comentarios.toString().split(";\\s*\n")) {
                if (!sentencia.isBlank()) {
                    s.executeUpdate(sentencia);
                }
            }
        }
    }

    /**
     * gravar_comandes / gravar_notes: the posted text is the app's XML (AGENTE followed by its data
     * sets, with no common root). Each row element under a NewDataSet is kept with the agent.
     */
    private String guardar(String xml) {
        if (xml == null || xml.isBlank()) {
            return "ERROR: no se ha recibido ningún dato";
        }
        try {
            String cuerpo = xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            Document documento = fabrica.newDocumentBuilder().parse(new InputSource(new StringReader("<envio>" + cuerpo + "</envio>")));
            NodeList agentes = documento.getElementsByTagName("AGENTE");
            if (agentes.getLength() != 1) {
                throw new IllegalArgumentException("se esperaba un AGENTE");
            }
            String agente = agentes.item(0).getTextContent().trim();
            if (agente.isEmpty()) {
                throw new IllegalArgumentException("falta el código del AGENTE");
            }
            List<Map<String, String>> filas = new ArrayList<>();
            List<String> tablas = new ArrayList<>();
            NodeList conjuntos = documento.getElementsByTagName("NewDataSet");
            for (int i = 0; i < conjuntos.getLength(); i++) {
                for (Node fila = conjuntos.item(i).getFirstChild(); fila != null; fila = fila.getNextSibling()) {
                    if (fila instanceof Element e && !e.getTagName().startsWith("xs:")) {
                        Map<String, String> campos = new LinkedHashMap<>();
                        campos.put("agente", agente);
                        for (Node campo = e.getFirstChild(); campo != null; campo = campo.getNextSibling()) {
                            if (campo instanceof Element c) {
                                campos.put(c.getTagName(), c.getTextContent());
                            }
                        }
                        tablas.add(e.getTagName());
                        filas.add(campos);
                    }
                }
            }
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + trabajo.resolve("recibido.db"))) {
                c.setAutoCommit(false);
                for (int i = 0; i < filas.size(); i++) {
                    insertar(c, tablas.get(i), filas.get(i));
                }
                c.commit();
            }
            return "Correcto";
        } catch (Exception e) {
            return "ERROR: " + e.getMessage();
        }
    }

    private static void insertar(Connection c, String tabla, Map<String, String> campos) throws SQLException {
        String nombre = "\"" + tabla.replace("\"", "") + "\"";
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + nombre + " (agente TEXT)");
            try (ResultSet columnas = s.executeQuery("SELECT * FROM " + nombre + " LIMIT 0")) {
                List<String> existentes = new ArrayList<>();
                for (int i = 1; i <= columnas.getMetaData().getColumnCount(); i++) {
                    existentes.add(columnas.getMetaData().getColumnName(i).toLowerCase(Locale.ROOT));
                }
                for (String campo : campos.keySet()) {
                    if (!existentes.contains(campo.toLowerCase(Locale.ROOT))) {
                        s.executeUpdate("ALTER TABLE " + nombre + " ADD COLUMN \"" + campo.replace("\"", "") + "\" TEXT");
                    }
                }
            }
        }
        List<String> nombres = new ArrayList<>();
        for (String campo : campos.keySet()) {
            nombres.add("\"" + campo.replace("\"", "") + "\"");
        }
        String sql = "INSERT INTO " + nombre + " (" + String.join(",", nombres) + ") VALUES ("
                + String.join(",", java.util.Collections.nCopies(campos.size(), "?")) + ")";
        try (PreparedStatement insercion = c.prepareStatement(sql)) {
            int i = 1;
            for (String valor : campos.values()) {
                insercion.setString(i++, valor);
            }
            insercion.executeUpdate();
        }
    }

    /** obtenir_fra: a PDF of the invoice from the data, in Base64; ERROR when it isn't there. */
    private String factura(String numero) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            ejecutar(c, Files.readString(SQL, StandardCharsets.UTF_8));
            try (PreparedStatement consulta = c.prepareStatement(
                    "SELECT cob_numfra, cob_fecha, cob_vto, cob_importe, cli_nom, pob_entrega, cif, dom_legal, cond_cobro "
                            + "FROM cobros LEFT JOIN clientes ON ent_subclave=cob_nument WHERE TRIM(cob_numfra)=?")) {
                consulta.setString(1, numero.trim());
                try (ResultSet r = consulta.executeQuery()) {
                    if (!r.next()) {
                        return "ERROR";
                    }
                    double importe = r.getDouble("cob_importe");
                    double base = Math.round(importe / 1.10 * 100) / 100.0;
                    List<String> lineas = List.of(
                            "FACTURA " + r.getString("cob_numfra"),
                            "",
                            "Distribuciones - pendiente de cobro",
                            "",
                            "Cliente: " + r.getString("cli_nom"),
                            "Domicilio: " + r.getString("dom_legal"),
                            "Poblacion: " + r.getString("pob_entrega"),
                            "CIF: " + r.getString("cif"),
                            "",
                            "Fecha de factura: " + r.getString("cob_fecha"),
                            "Fecha de vencimiento: " + r.getString("cob_vto"),
                            "Forma de pago: " + r.getString("cond_cobro"),
                            "",
                            String.format(Locale.ROOT, "Base imponible: %.2f EUR", base),
                            String.format(Locale.ROOT, "IVA: %.2f EUR", importe - base),
                            String.format(Locale.ROOT, "Importe pendiente: %.2f EUR", importe),
                            "",
                            "Documento generado el " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
                    return Base64.getEncoder().encodeToString(pdf(lineas));
                }
            }
        }
    }

    /** A one-page PDF with the given lines in Helvetica. */
    static byte[] pdf(List<String> lineas) {
        StringBuilder contenido = new StringBuilder("BT /F1 12 Tf 16 TL 56 780 Td\n");
        for (String linea : lineas) {
            String limpia = java.text.Normalizer.normalize(linea, java.text.Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", "");
            contenido.append('(').append(limpia.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        contenido.append("ET\n0.5 w 56 500 m 540 500 l S\n");
        String[] objetos = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + contenido.length() + " >>\nstream\n" + contenido + "endstream",
                "<< /Title (Factura) /Producer (ServidorEmpresa) >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> posiciones = new ArrayList<>();
        for (int i = 0; i < objetos.length; i++) {
            posiciones.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
        for (int posicion : posiciones) {
            pdf.append(String.format("%010d 00000 n \n", posicion));
        }
        pdf.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R /Info 6 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> formulario(HttpExchange peticion) throws IOException {
        String tipo = peticion.getRequestHeaders().getFirst("Content-Type");
        Charset juego = StandardCharsets.ISO_8859_1;
        if (tipo != null && tipo.toLowerCase(Locale.ROOT).contains("charset=")) {
            juego = Charset.forName(tipo.substring(tipo.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).trim());
        }
        return parametros(new String(peticion.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII), juego);
    }

    private static Map<String, String> parametros(String consulta, Charset juego) {
        Map<String, String> resultado = new LinkedHashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    resultado.put(URLDecoder.decode(par.substring(0, igual), juego), URLDecoder.decode(par.substring(igual + 1), juego));
                }
            }
        }
        return resultado;
    }

    private static byte[] pagina(String codigo) {
        return texto("<html><head><title>executara06</title></head><body>" + codigo + "</body></html>");
    }

    private static byte[] texto(String texto) {
        return texto.getBytes(StandardCharsets.UTF_8);
    }

    private static void responder(HttpExchange peticion, int estado, byte[] cuerpo, String tipo) throws IOException {
        peticion.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        peticion.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream salida = peticion.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
