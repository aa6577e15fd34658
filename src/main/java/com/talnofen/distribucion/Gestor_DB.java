/*
 * Holds one SQLite connection, opened by file path rather than through the helper, and runs the
 * reads and writes for clients, products, tariffs, allergens, receivables, stock, order headers
 * (cabecera), order lines (pedidos) and notes. Most query methods use the shared db field as it
 * stands, so abrir_db, crear_tabla_opciones or comprobar_bd_usuarios must have opened it first; a
 * few methods reopen it themselves. buscar_precio_codigo resolves unit and box prices through a
 * chain of client tariffs, and temp_codigos feeds those prices into the rebuilt working table
 * codigos_temp. The working tables catalogos_temp and cobros_temp are also dropped and rebuilt on
 * each call.
 */
package com.talnofen.distribucion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Passes version 1 to SQLiteOpenHelper, but none of the methods here call getReadableDatabase or
 * getWritableDatabase. Every query runs on the db field, which is opened directly from the file
 * path.
 */
public class Gestor_DB extends SQLiteOpenHelper {

    /**
     * The single connection every query method uses. abrir_db, crear_tabla_opciones and
     * comprobar_bd_usuarios assign it, and close() closes it and resets it to null. After that,
     * any query method throws a NullPointerException until the connection is reopened.
     */
    private SQLiteDatabase db;
    /**
     * File name of the database, appended to path to build the full location passed to
     * SQLiteDatabase.
     */
    private final String nombre_db;
    /**
     * Directory prefix joined to nombre_db by plain concatenation, so it must already end with a
     * separator: "/data/db/" and "x.db" give "/data/db/x.db", while "/data/db" would give
     * "/data/dbx.db".
     */
    private final String path;

    /**
     * Result of obtener_stocks. existencias comes from codigos.existencia, recepcion from the
     * first pdte_recibir row plus the supplier's pro_coment, and servir from the first pdte_servir
     * row.
     */
    class Stocks {

        double existencias = 0;
        Recepcion recepcion;
        Servir servir;

        /**
         * Creates both parts up front so obtener_stocks can call their setters without null
         * checks.
         */
        Stocks() {
            recepcion = new Recepcion();
            servir = new Servir();
        }
    }

    /**
     * Pending receipt figures for one product. The fields are null until obtener_stocks or
     * inicializar assigns them, and plazo_entrega is filled only by the supplier lookup or the
     * no-row branch.
     */
    class Recepcion {
        String fecha_pedido;
        String fecha_prevista;
        String plazo_entrega;
        Double cantidad;
        String proveedor;

        /**
         * Resets the record to empty strings and a zero quantity, the same values obtener_stocks
         * writes when no pdte_recibir row is found.
         */
        public void inicializar() {
            fecha_pedido = "";
            fecha_prevista = "";
            plazo_entrega = "";
            cantidad = 0.0;
            proveedor = "";
        }

        public void setFechaPedido(String fecha) {
            this.fecha_pedido = fecha;
        }

        public void setFechaPrevista(String fecha) {
            this.fecha_prevista = fecha;
        }

        public void setPlazoEntrega(String plazo) {
            this.plazo_entrega = plazo;
        }

        public void setCantidad(Double cantidad) {
            this.cantidad = cantidad;
        }

        public void setProveedor(String proveedor) {
            this.proveedor = proveedor;
        }
    }

    /**
     * Holds the pser_cantidad value that obtener_stocks reads from pdte_servir, or 0.0 when that
     * table has no row for the code.
     */
    class Servir {
        Double cantidad;

        public void inicializar() {
            cantidad = 0.0;
        }

        public void setCantidad(Double cantidad) {
            this.cantidad = cantidad;
        }
    }

    /**
     * Price found for one product and packing, with the range seen across the tariffs checked.
     * precio is the chosen value and precio_minimo and precio_maximo bound it.
     * precio_ultima_compra is the client's last purchase price, and tarifa names the source:
     * "IND", an offer tariff code, the base tariff code or "N/E".
     */
    class RangoPrecios {
        String tarifa;
        Double precio, precio_minimo, precio_maximo, precio_ultima_compra;

        /**
         * Only precio is set here. The minimum, maximum and last-purchase Doubles stay null until
         * assigned, so buscar_precio_codigo zeroes them before comparing; auto-unboxing a null
         * Double in a comparison would throw NullPointerException.
         */
        public RangoPrecios() {
            precio = 0.0;
        }

        /**
         * Zeroes the three range fields, leaving precio and tarifa as they are.
         */
        public void inicializar() {
            precio_maximo = 0.0;
            precio_minimo = 0.0;
            precio_ultima_compra = 0.0;
        }
    }

    /**
     * One packing level of a price, wrapping a RangoPrecios created with it so callers can chain
     * rango.precio without null checks.
     */
    class Precio {
        RangoPrecios rango;

        public Precio() {
            rango = new RangoPrecios();
        }
    }

    /**
     * Unit and box prices resolved for one product, keyed by the product's subclave.
     * buscar_precio_codigo fills it, and temp_codigos copies precio and tarifa from both sides
     * into codigos_temp.
     */
    class CodigoPrecio {
        String codigo = "";
        Precio unitario;
        Precio caja;
        long subclave = 0;

        public void inicializar() {
        }

        public CodigoPrecio() {
            unitario = new Precio();
            caja = new Precio();
        }
    }

    /**
     * Only records the location; nothing is opened here. A caller must run abrir_db, or one of the
     * table-creating methods, before using the query methods.
     */
    public Gestor_DB(Context contexto, String nombre_db, String path) {
        super(contexto, nombre_db, null, 1);
        this.nombre_db = nombre_db;
        this.path = path;
    }

    /**
     * Opens an existing file read-write. OPEN_READWRITE carries no create flag, so a missing file
     * raises an SQLException, which is swallowed and reported as false with db unchanged. Each
     * successful call assigns a new connection to db.
     */
    public boolean abrir_db() {
        String path = this.path + nombre_db;
        boolean resultado = false;

        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            resultado = true;
        } catch (SQLException sqle) {
            // No se ha podido abrir la base de datos.
        }

        return resultado;
    }

    /**
     * Closes the connection and the helper, then clears db so a second call does nothing. Being
     * synchronized, two threads cannot both pass the null check and close the same connection
     * twice.
     */
    public synchronized void close() {

        if (db != null) {
            db.close();
            super.close();
            db = null;
        }
    }

    /**
     * Reads the first row of opciones and denies price editing only when age_puepre parses to an
     * integer other than 1. An empty table, a missing table or an unparsable value keeps the
     * default true. Example: "1" gives true and "0" gives false.
     */
    public boolean agente_puede_modificar_precios() {
        String query = "SELECT age_puepre FROM opciones";
        boolean puede = true;

        try {
            Cursor c = this.db.rawQuery(query, new String[]{});

            if (c != null) {
                if (c.moveToFirst()) {
                    if (Integer.parseInt(c.getString(c.getColumnIndex("age_puepre"))) != 1) {
                        puede = false;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("Puede modificar precios", e.getMessage());
        }

        return puede;
    }

    /**
     * Boolean.parseBoolean returns true only for the text "true" in any letter case, so a stored
     * "1" yields false. With no row in opciones, or a failed query, the default true is kept.
     */
    public boolean agente_universal() {
        String query = "SELECT age_univer FROM opciones";
        boolean agente_universal = true;

        try {
            Cursor c = this.db.rawQuery(query, new String[]{});

            if (c != null) {
                if (c.moveToFirst()) {
                    agente_universal = Boolean.parseBoolean(c.getString(c.getColumnIndex("age_univer")));
                }
            }

        } catch (Exception e) {
            Log.e("Mostrar Precio", e.getMessage());
        }

        return agente_universal;
    }

    /**
     * Clears every order line and then every header. There is no WHERE clause and no transaction,
     * so if the second statement fails the lines are already gone.
     */
    public void borrar_pedidos() {
        String sql = "DELETE FROM pedidos";
        this.db.execSQL(sql);
        sql = "DELETE FROM cabecera";
        this.db.execSQL(sql);
    }

    /**
     * Removes one entity's order lines and its header, matching the same key against ped_nument
     * and cab_nument. Errors from execSQL propagate to the caller.
     */
    public void borrar_pedido_cliente(long clave) {
        String sql = "DELETE FROM pedidos WHERE ped_nument=" + String.valueOf(clave);
        this.db.execSQL(sql);

        sql = "DELETE FROM cabecera WHERE cab_nument=" + String.valueOf(clave);
        this.db.execSQL(sql);
    }

    /**
     * Deletes the entity's lines for one product of a single kind. With caja true it removes lines
     * having any box quantity above zero; otherwise, lines having any unit quantity above zero. A
     * line with both kinds matches either call, and a line whose eight quantities are all zero
     * matches neither.
     */
    public void borrar_linea_pedido(long entidad, long subclave, boolean caja) {
        String where = " WHERE ped_nument=" + String.valueOf(entidad) + " AND ped_numcod=" + String.valueOf(subclave);
        String sql = "DELETE FROM pedidos";

        if (caja) {
            sql += where + " AND (ped_cajaA>0 OR ped_cajaB>0 OR ped_cajaAB>0 OR ped_cajaSC>0)";
        } else {
            sql += where + " AND (ped_uniA>0 OR ped_uniB>0 OR ped_uniAB>0 OR ped_uniSC>0)";
        }

        this.db.execSQL(sql);
    }

    /**
     * Same split as borrar_linea_pedido, applied to codigos_temp by cod_subclave alone. This lets
     * a box copy made by duplicar_linea_codigos_temp be removed while the unit row of the same
     * product stays.
     */
    public void borrar_linea_codigos_temp(long subclave, boolean caja) {
        String where = " WHERE cod_subclave=" + String.valueOf(subclave);
        String sql = "DELETE FROM codigos_temp";

        if (caja) {
            sql += where + " AND (cajasA>0 OR cajasB>0 OR cajasAB>0 OR cajasSC>0)";
        } else {
            sql += where + " AND (unidadesA>0 OR unidadesB>0 OR unidadesAB>0 OR unidadesSC>0)";
        }

        this.db.execSQL(sql);
    }

    /**
     * Gives the 1-based position of the product in codigos_temp when ordered by cod_numcod, the
     * order temp_codigos returns; the correlated subquery counts the rows whose cod_numcod is not
     * greater. Example: codes A1, B2 and C3 give 2 for B2, and if B2 appears twice both copies
     * give 3. Returns 0 when the subclave is absent.
     */
    public int buscar_linea_pedido(long subclave) {
        String query = "SELECT cod_numcod, " +
                "(SELECT count(*) FROM codigos_temp ct WHERE c.cod_numcod>=ct.cod_numcod) as fila " +
                "FROM codigos_temp c WHERE c.cod_subclave=" + subclave;

        Cursor cursor = this.db.rawQuery(query, null);
        boolean existe = (cursor != null && cursor.moveToFirst());
        int fila = 0;

        if (existe) {
            fila = cursor.getInt(cursor.getColumnIndex("fila"));
        }

        return fila;
    }

    /**
     * Runs the whole tariff chain of buscar_precio_codigo and keeps only the unit price.
     */
    public double buscar_precio_unitario(long subclave, long cliente) {
        return buscar_precio_codigo(subclave, cliente).unitario.rango.precio;
    }

    /**
     * Runs the whole tariff chain and keeps only the box price, which equals the unit price when
     * no box tariff was found.
     */
    public double buscar_precio_caja(long subclave, long cliente) {
        return buscar_precio_codigo(subclave, cliente).caja.rango.precio;
    }

    /**
     * Returns the price already stored on the entity's order line for this product, falling back
     * to the resolved unit price. The kind split differs from borrar_linea_pedido: a box line has
     * any box count above zero, while a unit line has all four box counts at zero. The fallback
     * uses the unit price even when caja is true.
     */
    public double buscar_precio_pedidos(long subclave, long cliente, boolean caja) {
        double precio = 0;
        String query = "SELECT ped_precio FROM pedidos WHERE ped_numcod=" + String.valueOf(subclave);
        query += " AND ped_nument=" + String.valueOf(cliente);

        if (caja) {
            query += " AND (ped_cajaA>0 OR ped_cajaB>0 OR ped_cajaAB>0 OR ped_cajaSC>0)";
        } else {
            query += " AND ped_cajaA=0 AND ped_cajaB=0 AND ped_cajaAB=0 AND ped_cajaSC=0";
        }

        Cursor cursor = this.db.rawQuery(query, new String[]{});

        boolean existe = (cursor != null && cursor.moveToFirst());

        if (existe) {
            precio = Double.parseDouble(cursor.getString(cursor.getColumnIndex("ped_precio")));
        } else {
            precio = buscar_precio_codigo(subclave, cliente).unitario.rango.precio;
        }

        cursor.close();

        return precio;
    }

    /**
     * campo is placed verbatim in both the SELECT list and getColumnIndex, so it must be a plain
     * column name of pedidos. Returns "0" when the entity has no line for the product; otherwise
     * it returns the first matching line's value, which is null for a NULL column.
     */
    public String buscar_campo(String campo, long subclave, long cliente) {
        String campo_salida = "0";
        String query = "SELECT " + campo + " FROM pedidos WHERE ped_nument=" + cliente + " AND ped_numcod=" + subclave;
        Cursor c = this.db.rawQuery(query, new String[]{});

        boolean existe = (c != null && c.moveToFirst());

        if (existe) {
            campo_salida = c.getString(c.getColumnIndex(campo));
        }

        return campo_salida;
    }

    /**
     * Resolves unit and box prices for a product and a client entity. Each packing is looked up
     * separately along the same chain, stopping at the first source that gives a row: tariffs
     * linked to the client itself ("IND"), the second offer tariff, the first offer tariff, then
     * the base tariff by shrinking prefixes. An unresolved box price copies the unit price. An
     * unresolved unit price stays 0.0, which temp_codigos treats as a product to leave out.
     */
    public CodigoPrecio buscar_precio_codigo(long subclave, long subclave_cliente) {

        CodigoPrecio salida = new CodigoPrecio();
        salida.subclave = subclave;

        // Encabezamiento
        salida.unitario.rango.precio_minimo = 0.0;
        salida.unitario.rango.precio_maximo = 0.0;
        salida.unitario.rango.precio_ultima_compra = 0.0;
        // Last purchase unit price for this entity and product, bound as query arguments. Only the
        // unit range receives it; the box range keeps 0.0.
        Cursor ultima = this.db.rawQuery("SELECT ult_preu FROM UltimasCompras WHERE ult_nument=? AND ult_numcod=?",
                new String[]{String.valueOf(subclave_cliente), String.valueOf(subclave)});
        if (ultima.moveToFirst()) salida.unitario.rango.precio_ultima_compra = ultima.getDouble(0);
        ultima.close();

        salida.caja.rango.precio_minimo = 0.0;
        salida.caja.rango.precio_maximo = 0.0;
        salida.caja.rango.precio_ultima_compra = 0.0;

        if (subclave == -99954906) {
            Log.d("prueba", "prueba");
        }

        // Obtiene subclave del cliente.
        long clave_cliente = obtener_subclave_cliente(subclave_cliente);

        // Tariffs are linked through tar_numcli to cli_subclave rather than to the entity key, so
        // the entity is translated first; an unknown entity gives 0. This base query covers
        // tariffs assigned to the client itself, and cot_cajas is appended below to pick unit rows
        // (0) or box rows (1).
        String query = "SELECT cot_precio FROM tarifas JOIN cotizaciones ON cot_clave=tar_subclave WHERE tar_numcli="
                + String.valueOf(clave_cliente) + " AND cot_numcod=" + String.valueOf(subclave);
        boolean hay_tarifa_unitaria = false, hay_tarifa_caja = false;

        // UNITARIA
        Cursor cursor = this.db.rawQuery(query + " AND cot_cajas=0", new String[]{});

        // Only the first row is read, so if several client tariffs quote the product, whichever
        // row SQLite returns first wins.
        hay_tarifa_unitaria = (cursor != null && cursor.moveToFirst());

        // Precio tarifa específica individual
        if (hay_tarifa_unitaria) {
            salida.unitario.rango.precio = Double.parseDouble(cursor.getString(cursor.getColumnIndex("cot_precio")));
            // A client-specific price pins both ends of the unit range to the same value: 4.50
            // gives minimum 4.50 and maximum 4.50.
            salida.unitario.rango.precio_minimo = salida.unitario.rango.precio;
            salida.unitario.rango.precio_maximo = salida.unitario.rango.precio;
            salida.unitario.rango.tarifa = "IND";
            cursor.close();
        } else { // No hay precio en la tarifa específica individual
            cursor.close();
        }

        // CAJAS
        cursor = this.db.rawQuery(query + " AND cot_cajas=1", new String[]{});

        // Box rows for the same client tariffs, looked up whatever the unit result was. One
        // packing can therefore come from a client tariff and the other from an offer or base
        // tariff.
        hay_tarifa_caja = (cursor != null && cursor.moveToFirst());

        // Precio tarifa específica individual
        if (hay_tarifa_caja) {
            salida.caja.rango.precio = Double.parseDouble(cursor.getString(cursor.getColumnIndex("cot_precio")));

            // Modificamos máximo
            if (salida.caja.rango.precio > salida.caja.rango.precio_maximo) {
                salida.caja.rango.precio_maximo = salida.unitario.rango.precio;
            }

            // Modificamos mínimo
            if (salida.caja.rango.precio_minimo == 0) {
                salida.caja.rango.precio_minimo = salida.caja.rango.precio_maximo;
            }

            if (salida.caja.rango.precio < salida.caja.rango.precio_minimo && salida.caja.rango.precio != 0) {
                salida.caja.rango.precio_minimo = salida.caja.rango.precio;
            }

            // Marks the box price as coming from the client's own tariff.
            salida.caja.rango.tarifa = "IND";
            cursor.close();
        } else { // No hay precio en la tarifa específica individual
            cursor.close();
        }

        String[] tarifas;
        // The client's three tariff codes, in the order base, first offer, second offer. If the
        // entity is not in clientes, all three are null and the trim calls below throw
        // NullPointerException.
        tarifas = obtener_tarifas_cliente(subclave_cliente);

        // Left open after tar_clave so each offer branch can append a LIKE prefix match.
        // tar_clatar=1 restricts the search to one class of tariffs, the same condition the
        // base-tariff loop and buscar_promociones use. The second offer tariff is tried before the
        // first, only for a packing still without a price, and a blank code skips the query.
        String query_tarifa = "SELECT cot_precio FROM tarifas JOIN cotizaciones ON cot_clave=tar_subclave WHERE tar_clave";

        // Segunda tarifa de oferta del cliente
        if (!hay_tarifa_unitaria && tarifas[2].trim().length() != 0) {
            // LIKE 'code%' is a prefix match: the code "1" also matches tar_clave values "11  "
            // and "12  ", and the first row returned is used.
            query = query_tarifa + " LIKE '" + tarifas[2].trim() + "%' AND tar_clatar=1 AND cot_numcod=" + String.valueOf(subclave);

            // UNITARIA
            cursor = this.db.rawQuery(query + " AND cot_cajas=0", new String[]{});

            // Overwritten by the result of this query, so a miss leaves the packing open for the
            // first offer and base tariffs.
            hay_tarifa_unitaria = (cursor != null && cursor.moveToFirst());

            if (hay_tarifa_unitaria) {
                // The three steps below update the range: raise the maximum, seed a zero minimum
                // from the maximum, then lower the minimum to a smaller non-zero price. Here the
                // unit range is still 0.0 at both ends, so a price of 3.20 ends with maximum 3.20
                // and minimum 3.20.
                salida.unitario.rango.precio = Double.parseDouble(cursor.getString(cursor.getColumnIndex("cot_precio")));

                // Modificamos máximo
                if (salida.unitario.rango.precio > salida.unitario.rango.precio_maximo) {
                    salida.unitario.rango.precio_maximo = salida.unitario.rango.precio;
                }

                // Modificamos mínimo
                if (salida.unitario.rango.precio_minimo == 0) {
                    salida.unitario.rango.precio_minimo = salida.unitario.rango.precio_maximo;
                }

                if (salida.unitario.rango.precio < salida.unitario.rango.precio_minimo && salida.unitario.rango.precio != 0) {
                    salida.unitario.rango.precio_minimo = salida.unitario.rango.precio;
                }

                // Records the trimmed second offer code as the source of the unit price.
                salida.unitario.rango.tarifa = tarifas[2].trim();
                cursor.close();
            } else {
                cursor.close();
            } // Fin UNITARIA

        }

        // Box counterpart of the block above, run whether or not the unit search already
        // succeeded.
        if (!hay_tarifa_caja && tarifas[2].trim().length() != 0) {
            query = query_tarifa + " LIKE '" + tarifas[2].trim() + "%' AND tar_clatar=1 AND cot_numcod=" + String.valueOf(subclave);

            // CAJAS
            cursor = this.db.rawQuery(query + " AND cot_cajas=1", new String[]{});

            hay_tarifa_caja = (cursor != null && cursor.moveToFirst());

            if (hay_tarifa_caja) {
                salida.caja.rango.precio = Double.parseDouble(cursor.getString(cursor.getColumnIndex("cot_precio")));

                // Modificamos máximo
                if (salida.caja.rango.precio > salida.caja.rango.precio_maximo) {
                    salida.caja.rango.precio_maximo = salida.unitario.rango.precio;
                }

                // Modificamos mínimo
                if (salida.caja.rango.precio_minimo == 0) {
                    salida.caja.rango.precio_minimo = salida.caja.rango.precio_maximo;
                }

                if (salida.caja.rango.precio < salida.caja.rango.precio_minimo && salida.caja.rango.precio != 0) {
                    salida.caja.rango.precio_minimo = salida.caja.rango.precio;
                }

                // Records the second offer code as the source of the box price.
                salida.caja.rango.tarifa = tarifas[2].trim();
                cursor.close();
            } else {
                cursor.close();
            } // Fin hay TARIFA CAJAS

        }


        // Tarifa de oferta del cliente
        if (!hay_tarifa_unitaria && tarifas[1].trim().length() != 0) {
            // First offer tariff, reached for a packing only when neither the client's own tariffs
            // nor the second offer gave a row. It uses the same prefix match, now with the first
            // offer code.
            query = query_tarifa + " LIKE '" + tarifas[1].trim() + "%' AND tar_clatar=1 AND cot_numcod=" + String.valueOf(subclave);

            // UNITARIA
            cursor = this.db.rawQuery(query + " AND cot_cajas=0", new String[]{});

            hay_tarifa_unitaria = (cursor != null && cursor.moveToFirst());

            if (hay_tarifa_unitaria) {
                salida.unitario.rango.precio = Double.parseDouble(cursor.getString(cursor.getColumnIndex("cot_precio")));

                // Modificamos máximo
                if (salida.unitario.rango.precio > salida.unitario.rango.precio_maximo) {
                    salida.unitario.rango.precio_maximo = salida.unitario.rango.precio;
                }

                // Modificamos mínimo
                if (salida.unitario.rango.precio_minimo == 0) {
                    salida.unitario.rango.precio_minimo = salida.unitario.rango.precio_maximo;
                }

                if (salida.unitario.rango.precio < salida.unitario.rango.precio_minimo && salida.unitario.rango.precio != 0) {
                    salida.unitario.rango.precio_minimo = salida.unitario.rango.precio;
                }

                salida.unitario.rango.tarifa = tarifas[1].trim();
                cursor.close();
            } else {
                cursor.close();
            } // Fin hay UNITARIA

        }

        // Box counterpart for the first offer tariff, again independent of the unit result.
        if (!hay_tarifa_caja && tarifas[1].trim().length() != 0) {
            query = query_tarifa + " LIKE '" + tarifas[1].trim() + "%' AND tar_clatar=1 AND cot_numcod=" + String.valueOf(subclave);

            // CAJAS
            cursor = this.db.rawQuery(query + " AND cot_cajas=1", new String[]{});

            hay_tarifa_caja = (cursor != null && cursor.moveToFirst());

            if (hay_tarifa_caja) {
                salida.caja.rango.precio = Double.parseDouble(cursor.getString(cursor.getColumnIndex("cot_precio")));

                // Modificamos máximo
                if (salida.caja.rango.precio > salida.caja.rango.precio_maximo) {
                    salida.caja.rango.precio_maximo = salida.unitario.rango.precio;
                }

                // Modificamos mínimo
                if (salida.caja.rango.precio_minimo == 0) {
                    salida.caja.rango.precio_minimo = salida.caja.rango.precio_maximo;
                }

                if (salida.caja.rango.precio < salida.caja.rango.precio_minimo && salida.caja.rango.precio != 0) {
                    salida.caja.rango.precio_minimo = salida.caja.rango.precio;
                }

                // Records the first offer code as the source of the box price.
                salida.caja.rango.tarifa = tarifas[1].trim();
                cursor.close();
            } else {
                cursor.close();
            } // Fin hay TARIFA CAJAS

        }


        // TARIFA CLIENTE
        String tarifa_cliente = tarifas[0].trim();
        // The base code was trimmed above, so this length counts only significant characters and
        // sets the first prefix tried.
        int num_caracteres = tarifa_cliente.length();

        // Tries progressively shorter left prefixes of the base code until a non-zero price is
        // found or the prefix is exhausted. Example: code "123" queries "123", then "12", then
        // "1".
        if (!hay_tarifa_unitaria) { // Precio de tarifa por depender de la tarifa del cliente
            // Comprobar progresivamente carácteres de izquierda a derecha, hasta que se encuentre un precio
            while (salida.unitario.rango.precio == 0 && num_caracteres > 0) {
                // Each prefix is passed through Funciones.pad_derecha with width 4 and compared by
                // equality, not as a prefix match. The loop is keyed on the price rather than the
                // found flag, so a row priced 0 keeps shortening the prefix, and
                // hay_tarifa_unitaria ends up reflecting only the last query run.
                query = "SELECT cot_precio FROM tarifas JOIN cotizaciones ON cot_clave=tar_subclave WHERE tar_clave='"
                        + Funciones.pad_derecha(tarifa_cliente.substring(0, num_caracteres), 4) + "' AND tar_clatar=1 AND cot_numcod="
                        + subclave + " AND cot_cajas=0";

                cursor = this.db.rawQuery(query, new String[]{});
                hay_tarifa_unitaria = (cursor != null && cursor.moveToFirst());

                if (hay_tarifa_unitaria) {
                    salida.unitario.rango.precio = Double.parseDouble(cursor.getString(cursor.getColumnIndex("cot_precio")));

                    // Modificamos máximo
                    if (salida.unitario.rango.precio > salida.unitario.rango.precio_maximo) {
                        salida.unitario.rango.precio_maximo = salida.unitario.rango.precio;
                    }

                    // Modificamos mínimo
                    if (salida.unitario.rango.precio_minimo == 0) {
                        salida.unitario.rango.precio_minimo = salida.unitario.rango.precio_maximo;
                    }

                    if (salida.unitario.rango.precio < salida.unitario.rango.precio_minimo && salida.unitario.rango.precio != 0) {
                        salida.unitario.rango.precio_minimo = salida.unitario.rango.precio;
                    }

                    // Records the full base code as the source, even when a shorter prefix
                    // supplied the price.
                    salida.unitario.rango.tarifa = tarifa_cliente;
                    cursor.close();
                } else {
                    cursor.close();
                } // No hay precio en la tarifa

                // Shortens the prefix by one character for the next attempt.
                num_caracteres--;
            } // Finaliza Bucle
        }
        // Fin hay UNITARIA

        num_caracteres = tarifas[0].trim().length();

        // The unit loop consumed num_caracteres, so it was reset to the full length just before
        // this block. salida.caja.rango.precio is still 0.0 here, because any earlier box hit
        // would have set hay_tarifa_caja and skipped this block.
        if (!hay_tarifa_caja) { // Precio de tarifa por depender de la tarifa del cliente
            // Comprobar progresivamente carácteres de izquierda a derecha, hasta que se encuentre un precio
            while (salida.caja.rango.precio == 0 && num_caracteres > 0) {
                query = "SELECT cot_precio FROM tarifas JOIN cotizaciones ON cot_clave=tar_subclave WHERE tar_clave='"
                        + Funciones.pad_derecha(tarifa_cliente.substring(0, num_caracteres), 4) + "' AND tar_clatar=1 AND cot_numcod="
                        + subclave + " AND cot_cajas=1";

                cursor = this.db.rawQuery(query, new String[]{});
                hay_tarifa_caja = (cursor != null && cursor.moveToFirst());

                if (hay_tarifa_caja) {
                    salida.caja.rango.precio = Double.parseDouble(cursor.getString(cursor.getColumnIndex("cot_precio")));

                    // Modificamos máximo
                    if (salida.caja.rango.precio > salida.caja.rango.precio_maximo) {
                        salida.caja.rango.precio_maximo = salida.unitario.rango.precio;
                    }

                    // Modificamos mínimo
                    if (salida.caja.rango.precio_minimo == 0) {
                        salida.caja.rango.precio_minimo = salida.caja.rango.precio_maximo;
                    }

                    if (salida.caja.rango.precio < salida.caja.rango.precio_minimo && salida.caja.rango.precio != 0) {
                        salida.caja.rango.precio_minimo = salida.caja.rango.precio;
                    }

                    // Records the full base code as the box source.
                    salida.caja.rango.tarifa = tarifa_cliente;
                    cursor.close();
                } else {
                    cursor.close();
                } // No hay precio en la tarifa

                num_caracteres--;
            } // Finaliza Bucle
        }
        // Fin hay CAJAS

        if (!hay_tarifa_caja) { // Precio caja = precio unitario
            // When no source quoted a box price, the box price copies the unit price and is
            // labelled "N/E". A box line is therefore zero only when the unit price is zero too.
            salida.caja.rango.precio = salida.unitario.rango.precio;
            salida.caja.rango.tarifa = "N/E";
        }

        // When no unit price was found, unitario.rango.tarifa is still null and precio is 0.0.
        return salida;
    }

    /**
     * Returns the cot_observ text of the first quote for this product under the given tariff, or
     * an empty string. The length test uses the trimmed code, but the untrimmed one is passed to
     * Funciones.pad_derecha, and the match is exact with no prefix fallback.
     */
    public String buscar_promociones(long subclave, String tarifa) {

        String promociones = "";
        int num_caracteres = tarifa.trim().length();

        if (num_caracteres > 0) {
            String query = "SELECT cot_numcod, cot_observ, cod_numcod,cod_nomcod,cod_unicaj,cod_tipuni " +
                    "FROM tarifas " +
                    "JOIN cotizaciones ON cot_clave=tar_subclave " +
                    "JOIN codigos ON cot_numcod=cod_subclave ";

            // cot_observ>'' excludes both empty strings and NULL, since comparing NULL yields
            // NULL, which WHERE treats as false.
            query += "WHERE tar_clave='" + Funciones.pad_derecha(tarifa, 4) + "' " +
                    "AND tar_clatar=1 " +
                    "AND cot_observ>'' ";
            // The join to codigos also drops quotes for products missing from codigos.
            query += "AND cod_subclave=" + subclave;

            Cursor cursor = this.db.rawQuery(query, new String[]{});

            boolean existe = (cursor != null && cursor.moveToFirst());

            if (existe) {
                promociones = cursor.getString(cursor.getColumnIndex("cot_observ"));
            }

            cursor.close();
        }

        return promociones;
    }

    /**
     * Reopens the database, then runs SELECT * with LIMIT 0. No rows come back, but the cursor
     * still carries the column names, so getColumnIndex shows whether the column exists. A missing
     * table throws, which is logged and reported as false.
     */
    public boolean comprobar_existe_campo_en_tabla(String tabla, String campo) {
        Cursor cursor = null;
        boolean existe = false;

        if (abrir_db()) {
            try {
                cursor = db.rawQuery("SELECT * FROM " + tabla + " LIMIT 0", null);
                if (cursor != null && cursor.getColumnIndex(campo) != -1) {
                    existe = true;
                }
            } catch (Exception e) {
                Log.e("INFO", "comprobar_existe_campo_en_tabla: " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return existe;
    }

    /**
     * Inserts or updates the order header for an entity. valores[0], and in the UPDATE valores[3],
     * are spliced in unquoted, so they must be numeric literals; the comments and dates are bound
     * as arguments. The UPDATE leaves cab_creacion untouched, so only the first save records it.
     * Returns true whenever execSQL does not throw.
     */
    public boolean crear_cabecera_pedido(long clave, String[] valores) {
        /*
        valores[0]: Tipo
        valores[1]: Comentario de carga
        valores[2]: Comentario de facturación
        valores[3]: Urgente
        valores[4]: Fecha
        valores[5]: Fecha de creación
         */

        // Verifica si ya existe este pedido.
        Cursor cursor = this.db.query("cabecera",
                new String[]{"cab_nument"},
                "cab_nument=" + clave,
                null, null, null, null);
        // An existing header selects the UPDATE path; a missing one selects the INSERT.
        boolean existe = (cursor != null && cursor.moveToFirst());

        cursor.close();

        String consulta;
        Object[] argumentos;

        if (existe) {
            consulta = "UPDATE cabecera SET " +
                    "cab_tipo=" + valores[0] + "," +
                    "cab_comcar=?," +
                    "cab_comfra=?," +
                    "cab_urgent=" + valores[3] + "," +
                    "cab_fecha=? " +
                    "WHERE cab_nument=" + String.valueOf(clave);
            argumentos = new Object[]{String.valueOf(valores[1]), String.valueOf(valores[2]), String.valueOf(valores[4])};

        } else {
            consulta = "INSERT INTO cabecera " +
                    "(cab_nument,cab_tipo,cab_comcar,cab_comfra,cab_urgent,cab_fecha,cab_creacion) VALUES (" +
                    String.valueOf(clave) + "," +
                    valores[0] + ",?,?,?,?,?)";
            // Five bound values for the five placeholders. On this path valores[3] is bound as
            // text instead of being spliced.
            argumentos = new Object[]{String.valueOf(valores[1]), String.valueOf(valores[2]), String.valueOf(valores[3]),
                    String.valueOf(valores[4]), String.valueOf(valores[5])};

        }

        this.db.execSQL(consulta, argumentos);

        return true;
    }

    /**
     * Adds an empty note for the entity and returns its number, or 0 if the insert fails. The
     * number is the entity's highest nen_numtab plus one: existing 1, 2 and 3 give 4. MAX over no
     * rows still returns one row holding NULL, and getInt reads NULL as 0, so the first note gets
     * 1.
     */
    public int crear_nota(long clave, String fecha) {
        ContentValues campos = new ContentValues();
        String query = "SELECT MAX(nen_numtab) AS nen_numtab FROM notas WHERE nen_clave=" + String.valueOf(clave);
        Cursor cursor = this.db.rawQuery(query, new String[]{});
        boolean exito = true;
        int id = 1;

        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("nen_numtab")) + 1;
        }

        // nen_subclave is always 0 for new notes, so eliminar_nota and actualizar_nota must be
        // called with subclave 0 to reach them.
        campos.put("nen_subclave", 0);
        campos.put("nen_fecha", fecha);
        campos.put("nen_clave", clave);
        campos.put("nen_numtab", id);
        campos.put("nen_texto", "");
        // New notes start untransferred; marcar_notas_traspasadas later sets the flag on every
        // note.
        campos.put("traspasado", 0);

        long res = this.db.insert("notas", null, campos);

        if (res == -1) {
            exito = false;
        }

        cursor.close();

        if (!exito) {
            id = 0;
        }

        return id;
    }

    /**
     * Copies the first codigos_temp row for the product into a new row holding one A box, with
     * every other quantity zeroed. Prices, tariffs, history, _id and cod_subclave are kept.
     * Returns the new rowid, -1 if the insert fails, or 0 when the product is not in codigos_temp.
     */
    public long duplicar_linea_codigos_temp(long subclave) {

        String query = "SELECT * FROM codigos_temp WHERE cod_subclave=" + String.valueOf(subclave);
        Cursor cursor = this.db.rawQuery(query, new String[]{});
        long numero = 0;

        if (cursor != null && cursor.moveToFirst()) {
            ContentValues campos = new ContentValues();
            campos.put("cod_numcod", cursor.getString(cursor.getColumnIndex("cod_numcod")));
            campos.put("cod_nomcod", cursor.getString(cursor.getColumnIndex("cod_nomcod")));
            campos.put("cod_unicaj", cursor.getInt(cursor.getColumnIndex("cod_unicaj")));
            // The copy always starts as a single box line, which is what borrar_linea_codigos_temp
            // and existe_codigo_en_codigos_temp look for when caja is true.
            campos.put("cajasA", 1);
            campos.put("cajasB", 0);
            campos.put("cajasAB", 0);
            campos.put("cajasSC", 0);
            campos.put("unidadesA", 0);
            campos.put("unidadesB", 0);
            campos.put("unidadesAB", 0);
            campos.put("unidadesSC", 0);
            campos.put("muestra", cursor.getInt(cursor.getColumnIndex("muestra")));
            campos.put("coment", cursor.getString(cursor.getColumnIndex("coment")));
            campos.put("cod_precio", cursor.getDouble(cursor.getColumnIndex("cod_precio")));
            campos.put("precio", cursor.getDouble(cursor.getColumnIndex("precio")));
            campos.put("precio_caja", cursor.getDouble(cursor.getColumnIndex("precio_caja")));
            campos.put("tarifa_u", cursor.getString(cursor.getColumnIndex("tarifa_u")));
            campos.put("tarifa_c", cursor.getString(cursor.getColumnIndex("tarifa_c")));
            campos.put("caract", cursor.getString(cursor.getColumnIndex("caract")));
            campos.put("ult_preu", cursor.getDouble(cursor.getColumnIndex("ult_preu")));
            campos.put("ult_fecha", cursor.getString(cursor.getColumnIndex("ult_fecha")));
            campos.put("ult_acum", cursor.getInt(cursor.getColumnIndex("ult_acum")));
            campos.put("numlin", cursor.getInt(cursor.getColumnIndex("numlin")));
            campos.put("ult_numcod", cursor.getString(cursor.getColumnIndex("ult_numcod")));
            campos.put("descuentoA", cursor.getDouble(cursor.getColumnIndex("descuentoA")));
            campos.put("descuentoB", cursor.getDouble(cursor.getColumnIndex("descuentoB")));
            campos.put("ult_cajas", cursor.getInt(cursor.getColumnIndex("ult_cajas")));
            campos.put("ult_unidades", cursor.getInt(cursor.getColumnIndex("ult_unidades")));
            campos.put("quant_acum_any", cursor.getInt(cursor.getColumnIndex("quant_acum_any")));
            campos.put("demanat", cursor.getInt(cursor.getColumnIndex("demanat")));
            campos.put("promocio", cursor.getString(cursor.getColumnIndex("promocio")));
            campos.put("cod_subclave", cursor.getLong(cursor.getColumnIndex("cod_subclave")));
            campos.put("cod_tipuni", cursor.getString(cursor.getColumnIndex("cod_tipuni")));
            // Reusing _id works because codigos_temp is built with CREATE TABLE … AS, which
            // defines no primary key or unique constraint, and its only index is not unique.
            campos.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));

            numero = this.db.insert("codigos_temp", null, campos);
            cursor.close();
        }

        return numero;
    }

    /**
     * Deletes the note identified by entity, subclave and number; returns true when at least one
     * row was removed.
     */
    public boolean eliminar_nota(long clave, long subclave, int numtab) {
        boolean resultado = false;
        int filas_afectadas = 0;
        String where = "nen_clave=" + String.valueOf(clave) + " AND ";
        where += "nen_subclave=" + String.valueOf(subclave) + " AND ";
        where += "nen_numtab=" + String.valueOf(numtab);

        filas_afectadas = this.db.delete("notas", where, null);

        if (filas_afectadas != 0) {
            resultado = true;
        }

        return resultado;
    }

    /**
     * True only when the client's minorista column reads exactly "1". A missing client, any other
     * value or a failed query gives false. obtener_porcentaje_impuestos zeroes the tiv_porrec rate
     * when this is false.
     */
    public boolean cliente_minorista(long cliente) {
        String query = "SELECT minorista FROM clientes WHERE ent_subclave = " + cliente;
        boolean minorista = false;

        try {

            Cursor cursor = db.rawQuery(query, new String[]{});

            if (cursor != null && cursor.moveToFirst()) {
                minorista = cursor.getString(cursor.getColumnIndex("minorista")).contentEquals("1") ? true : false;
            }

        } catch (Exception e) {
            Log.e("Minorista", e.getMessage());
        }

        return minorista;
    }

    /**
     * Reports whether cli_comptat equals "1" for the client. Returns false without querying when
     * clientes has fewer than 44 columns.
     */
    public boolean cliente_condicion_contado(long cliente) {
        String query = "SELECT cli_comptat FROM clientes WHERE ent_subclave = " + cliente;
        boolean condicion_contado = false;
        // Only the column count of this all-rows query is used, to tell whether clientes is wide
        // enough to contain cli_comptat.
        Cursor cursor = db.query("clientes", null, null, null, null, null, null);
        int campos = cursor.getColumnCount();

        if (campos >= 44) { // Solo las tablas con 44 campos o más tienen cli_comptat

            try {
                cursor = db.rawQuery(query, new String[]{});

                if (cursor != null && cursor.moveToFirst()) {
                    // As in cliente_minorista, only the exact text "1" means true; a missing
                    // client or a failed query keeps false.
                    condicion_contado = cursor.getString(cursor.getColumnIndex("cli_comptat")).contentEquals("1") ? true : false;
                }

            } catch (Exception e) {
                Log.e("Contado", e.getMessage());
            }

        }

        return condicion_contado;
    }

    /**
     * True when the entity has any order line for the product, whatever its quantities.
     */
    public boolean existe_codigo_en_pedido(long entidad, long subclave) {

        Cursor cursor = this.db.query("pedidos",
                new String[]{"ped_numlin"},
                "ped_nument=" + entidad + " AND ped_numcod=" + subclave,
                null, null, null, null);

        boolean existe = (cursor != null && cursor.moveToFirst());

        cursor.close();

        return existe;
    }

    /**
     * Kind-aware check. caja true looks for a line with any box count above zero; false looks for
     * a line with all four box counts at zero. This is the split buscar_precio_pedidos uses, and
     * temp_codigos calls this first to know that a stored price exists.
     */
    public boolean existe_codigo_en_pedido(long entidad, long subclave, boolean caja) {
        boolean existe = false;
        String query = "SELECT ped_numcod FROM pedidos WHERE ped_nument=" + entidad + " AND ped_numcod=" + subclave;

        if (caja) {
            query += " AND (ped_cajaA>0 OR ped_cajaB>0 OR ped_cajaAB>0 OR ped_cajaSC>0)";
        } else {
            query += " AND ped_cajaA=0 AND ped_cajaB=0 AND ped_cajaAB=0 AND ped_cajaSC=0";
        }

        Cursor cursor = this.db.rawQuery(query, new String[]{});

        if (cursor != null && cursor.moveToFirst()) {
            existe = true;
        }

        if (existe) {
            cursor.close();
        }

        return existe;
    }

    /**
     * True when codigos_temp has at least one row for the product, including copies made by
     * duplicar_linea_codigos_temp.
     */
    public boolean existe_codigo_en_codigos_temp(long subclave) {
        Cursor cursor = this.db.query("codigos_temp",
                new String[]{"cod_numcod", "cod_subclave"},
                "cod_subclave=" + subclave,
                null, null, null, null);

        boolean existe = (cursor != null && cursor.moveToFirst());

        cursor.close();

        return existe;
    }

    /**
     * Kind-aware check on codigos_temp, matching borrar_linea_codigos_temp: box rows have any box
     * count above zero, unit rows any unit count above zero.
     */
    public boolean existe_codigo_en_codigos_temp(long subclave, boolean caja) {
        boolean existe = false;
        String where = " WHERE cod_subclave=" + String.valueOf(subclave);
        String query = "SELECT * FROM codigos_temp";

        if (caja) {
            query += where + " AND (cajasA>0 OR cajasB>0 OR cajasAB>0 OR cajasSC>0)";
        } else {
            query += where + " AND (unidadesA>0 OR unidadesB>0 OR unidadesAB>0 OR unidadesSC>0)";
        }

        Cursor cursor = this.db.rawQuery(query, new String[]{});

        if (cursor != null && cursor.moveToFirst()) {
            existe = true;
        }

        cursor.close();

        return existe;
    }

    /**
     * Reopens the database and reports whether pedidos holds any line at all; a failed open
     * reports false.
     */
    public boolean hay_pedidos_pendientes() {
        boolean existe = false;

        // Intenta abrir BBDD.
        boolean resultado = abrir_db();

        if (resultado) {
            Cursor cursor = this.db.query("pedidos", null, null, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                existe = true;
            }
        }

        return existe;
    }

    /**
     * Reports whether some entity has order lines but no header in cabecera. If cab_nument ever
     * held NULL, NOT IN would match nothing and the result would be false.
     */
    public boolean hay_pedidos_pendientes_aceptar() {
        boolean existe = false;

        // Intenta abrir BBDD.
        boolean resultado = abrir_db();

        if (resultado) {
            //  saber el número de pedidos sin aceptar
            String consulta = "select distinct(ped_nument) from pedidos where ped_nument not in " +
                    "(select cab_nument from cabecera)";

            Cursor cursor = this.db.rawQuery(consulta, null);

            if (cursor != null && cursor.getCount() > 0) {
                existe = true;
            }
        }

        return existe;
    }

    /**
     * Saves an order line for an entity and product, returning whether a row was written. The kind
     * comes from the four ped_caja values in campos, which must all be present: getAsInteger
     * returns null for a missing key, and unboxing that null throws. A line of the same kind is
     * updated if it exists; otherwise a new line is inserted.
     */
    public boolean insertar_codigo_en_pedido(long entidad, long subclave, ContentValues campos) {

        Cursor c;
        // A line is a box line if any box count is positive; anything else is treated as a unit
        // line.
        boolean caja = (campos.getAsInteger("ped_cajaA") > 0 || campos.getAsInteger("ped_cajaB") > 0 ||
                campos.getAsInteger("ped_cajaAB") > 0 || campos.getAsInteger("ped_cajaSC") > 0);

        // Comprueba si existe.
        if (caja) {

            c = db.query("pedidos",
                    new String[]{"ped_numlin"},
                    "ped_nument=" + entidad + " AND ped_numcod=" + subclave + " AND (ped_cajaA>0 OR ped_cajaB>0 OR ped_cajaAB>0 OR ped_cajaSC>0)",
                    null, null, null, null);
        } else {
            // Unit lines are matched by any unit count above zero. This differs from
            // existe_codigo_en_pedido with caja false, which requires all box counts to be zero.
            c = db.query("pedidos",
                    new String[]{"ped_numlin"},
                    "ped_nument=" + entidad + " AND ped_numcod=" + subclave + " AND (ped_uniA>0 OR ped_uniB>0 OR ped_uniAB>0 OR ped_uniSC>0)",
                    null, null, null, null);
        }

        boolean existe = (c != null && c.moveToFirst());

        // Si existe, actualiza.
        if (existe) {
            // ped_numlin is read as text and parsed; a line numbered 0 is refused and nothing is
            // written.
            int linea = Integer.parseInt(c.getString(c.getColumnIndex("ped_numlin")));

            if (linea != 0) {
                String where;

                if (caja) {
                    where = "ped_nument=" + String.valueOf(entidad) + " AND ped_numcod=" + String.valueOf(subclave) + " AND (ped_cajaA>0 OR ped_cajaB>0 OR ped_cajaAB>0 OR ped_cajaSC>0)";
                } else {
                    where = "ped_nument=" + String.valueOf(entidad) + " AND ped_numcod=" + String.valueOf(subclave) + " AND (ped_uniA>0 OR ped_uniB>0 OR ped_uniAB>0 OR ped_uniSC>0)";
                }

                c.close();
                // Updates every line of that kind for the entity and product with campos.
                // ped_numlin is not set on this path, so the stored line number is kept unless
                // campos carries one.
                if (db.update("pedidos", campos, where, null) != 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } else { // Si no existe, inserta.
            c.close();

            // Recupera el último número de línea.
            int linea = 1;
            c = this.db.rawQuery("SELECT MAX(ped_numlin) AS num_linea FROM pedidos", new String[]{});

            // MAX over an empty table returns one row holding NULL, so the null check leaves the
            // line number at 1.
            if ((c != null && c.moveToFirst()) && (c.getString(c.getColumnIndex("num_linea")) != null)) {
                linea = Integer.parseInt(c.getString(c.getColumnIndex("num_linea"))) + 1;
            }

            c.close();
            // These keys are written into the caller's campos object, which comes back holding
            // ped_nument, ped_numcod and ped_numlin.
            campos.put("ped_nument", entidad);
            campos.put("ped_numcod", subclave);
            campos.put("ped_numlin", linea);
            if (db.insert("pedidos", "", campos) != -1) {
                return true;
            } else {
                return false;
            }
        }


    }

    /**
     * Returns the entity's header positioned on its row, or null when there is none.
     */
    public Cursor obtener_cabecera_pedido(long clave) {
        Cursor cursor = this.db.query("cabecera",
                null,
                "cab_nument=" + clave,
                null, null, null, null);

        if (cursor == null || !cursor.moveToFirst()) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Every header, ordered by entity and positioned on the first row; null when cabecera is
     * empty.
     */
    public Cursor obtener_cabeceras_pedidos() {
        Cursor cursor = this.db.query("cabecera",
                null,
                null,
                null, null, null, "cab_nument");

        if (cursor == null || !cursor.moveToFirst()) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Lists clients for a route and a search text, matched anywhere in the name, the town or, when
     * that column exists, cli_numsub. The search text is bound, while the route is placed in
     * quotes in the SQL. The result has _id, a display column joining name and town, and a
     * four-space pendents column.
     */
    public Cursor obtener_clientes(String ruta, String patron, boolean ver_pendientes) {
        boolean existe_numsub = true;

        try {
            // Probe for cli_numsub: selecting a missing column fails when the statement is
            // prepared, so the exception reveals the narrower table layout without reading any
            // row.
            db.rawQuery("SELECT cli_numsub FROM clientes WHERE 1=0", new String[]{});
        } catch (Exception e) {
            existe_numsub = false;
            Log.e("DB: N/E cli_numsub", e.getMessage());
        }


        String consulta = "";
        String rango = "";
        String patron_like = "%" + patron + "%";
        String[] argumentos;

        // Todas las rutas
        if (ruta.equalsIgnoreCase("00  ")) {
            // This branch handles the route code "00  ", which obtener_rutas offers as its first
            // row, and applies no route filter. The OR list includes cli_numsub only when the
            // probe found that column.
            if (existe_numsub) {
                rango = "cli_nom LIKE ? OR cli_numsub LIKE ? OR pob_entrega LIKE ?";
                argumentos = new String[]{patron_like, patron_like, patron_like};
            } else {
                rango = "cli_nom LIKE ? OR pob_entrega LIKE ?";
                argumentos = new String[]{patron_like, patron_like};
            }

            // Con pedidos pendientes ó todos.
            if (ver_pendientes) {
                // With ver_pendientes, clients come from cabecera, so only entities with a header
                // are listed, and DISTINCT removes repeats. A header with no matching client gets
                // a NULL name and town, which fail every LIKE and so drop out.
                consulta = "SELECT DISTINCT '    ' AS pendents, ent_subclave as _id, cli_nom || ' - ' || pob_entrega as cli_nom FROM cabecera LEFT JOIN clientes ON ent_subclave=cab_nument WHERE " + rango;
                consulta += " ORDER BY ent_orruco,cli_nom";
            } else {
                consulta = "SELECT '    ' AS pendents, ent_subclave as _id, cli_nom || ' - ' || pob_entrega as cli_nom FROM clientes WHERE " + rango;
                consulta += " ORDER BY ent_orruco,cli_nom";
            }

        } else {
            // Left-justifies the route in four characters, e.g. "3" becomes "3   ", the same width
            // as the "00  " code.
            String ruta_formateada = String.format("%1$-4s", ruta);

            if (existe_numsub) {
                rango = "ent_rutcom='" + ruta_formateada + "' AND (cli_nom LIKE ? OR cli_numsub LIKE ? OR pob_entrega LIKE ?)";
                argumentos = new String[]{patron_like, patron_like, patron_like};
            } else {
                rango = "ent_rutcom='" + ruta_formateada + "' AND (cli_nom LIKE ? OR pob_entrega LIKE ?)";
                argumentos = new String[]{patron_like, patron_like};
            }

            // Con pedidos pendientes ó todos.
            if (ver_pendientes) {
                consulta = "SELECT DISTINCT '    ' AS pendents, ent_subclave as _id, cli_nom || ' - ' || pob_entrega as cli_nom FROM cabecera LEFT JOIN clientes ON ent_subclave=cab_nument WHERE " + rango;
                consulta += " ORDER BY ent_orruco,cli_nom";
            } else {
                consulta = "SELECT '    ' AS pendents, ent_subclave as _id, cli_nom || ' - ' || pob_entrega as cli_nom FROM clientes WHERE " + rango;
                consulta += " ORDER BY ent_orruco,cli_nom";
            }
        }


        Cursor cursor = db.rawQuery(consulta, argumentos);

        if (cursor != null) {
            // moveToFirst only positions the cursor; an empty result still returns a cursor, not
            // null.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Rebuilds catalogos_temp from products whose name or number contains patron, fills each
     * product's allergen lists, and returns every row, or null if none matched. The photo columns
     * are created empty and are not filled here.
     */
    public Cursor obtener_codigos_catalogo(String patron) {
        // Dropping first makes CREATE TABLE … AS rebuild the table with the current filter;
        // otherwise IF NOT EXISTS would keep the previous catalogue.
        db.execSQL("DROP TABLE IF EXISTS catalogos_temp");

        String tabla_temp = "CREATE TABLE IF NOT EXISTS catalogos_temp AS ";
        tabla_temp += "SELECT cod_foto, cod_numcod,UPPER(cod_nomcod) as cod_nomcod,cod_tipuni, cod_subclave as _id, ";
        tabla_temp += "'' as alergenos_no, '' as alergenos_si, ";
        tabla_temp += "'' as foto1,'' as foto2,'' as foto3,'' as foto4, '' as foto5, '' as foto6, '' as foto7, ";
        tabla_temp += "'' as foto8, '' as foto9, '' as foto10, '' as foto11, '' as foto12 ";
        tabla_temp += "FROM codigos WHERE cod_nomcod LIKE ? ";
        tabla_temp += "OR cod_numcod LIKE ? ";
        tabla_temp += "ORDER BY cod_numcod,cod_nomcod";
        String patron_like = "%" + patron + "%";
        db.execSQL(tabla_temp, new Object[]{patron_like, patron_like});

        // Recuperar los alergenos.
        Cursor cursor = db.rawQuery("SELECT DISTINCT _id FROM catalogos_temp JOIN codigos_alergenos ON cal_clave=_id", new String[]{});

        boolean resultado = false;
        // The join visits only products in the new catalogue that have at least one row in
        // codigos_alergenos; the others keep empty allergen columns.
        resultado = cursor != null && cursor.moveToFirst();

        if (resultado) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("_id"));

                String consulta = "SELECT ale_numale,cal_nocont FROM codigos_alergenos LEFT JOIN alergenos ON cal_numale=ale_numale WHERE cal_clave=";
                consulta += id + " ORDER BY ale_numale";

                Cursor cursor2 = db.rawQuery(consulta, new String[]{});
                int cantidad_alergenos = cursor2.getCount();
                String no_contiene = "", si_contiene = "";

                if (cantidad_alergenos > 0) { // Existe algún alergeno.

                    boolean resultado2 = false;
                    resultado2 = cursor2 != null && cursor2.moveToFirst();

                    if (resultado2) {

                        do {
                            // Rows with cal_nocont "0" go to alergenos_no and all others to
                            // alergenos_si. Example: rows (1,"0"), (4,"1") and (7,"0") give no
                            // "1,7" and si "4" once the trailing commas are cut.
                            if (cursor2.getString(cursor2.getColumnIndex("cal_nocont")).equalsIgnoreCase("0")) {
                                no_contiene += cursor2.getString(cursor2.getColumnIndex("ale_numale")) + ",";
                            } else {
                                si_contiene += cursor2.getString(cursor2.getColumnIndex("ale_numale")) + ",";
                            }

                        } while (cursor2.moveToNext());
                    }

                    cursor2.close();

                    // Each list ends with a comma from the loop, removed here when the list is not
                    // empty.
                    if (no_contiene.length() > 0) {
                        no_contiene = no_contiene.substring(0, no_contiene.length() - 1);
                    }

                    if (si_contiene.length() > 0) {
                        si_contiene = si_contiene.substring(0, si_contiene.length() - 1);
                    }

                    // Actualiza tabla con datos de la línea en sí.
                    String tabla_actualizada = "UPDATE catalogos_temp SET ";
                    tabla_actualizada += "alergenos_no='" + no_contiene + "', ";
                    tabla_actualizada += "alergenos_si='" + si_contiene + "' WHERE _id=";
                    tabla_actualizada += id;

                    db.execSQL(tabla_actualizada);
                }

            } while (cursor.moveToNext());
        }

        cursor = db.rawQuery("SELECT * FROM catalogos_temp", new String[]{});

        if (cursor == null || !cursor.moveToFirst()) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Reads ver_hora from the first row of the version table. With no row it returns a fixed
     * notice, and when the query throws, for instance because the table is missing, it returns
     * another fixed notice. The error is logged only when it has a cause.
     */
    public String obtener_fecha_bd() {
        String fecha = "";

        try {
            Cursor cursor = db.query("version", null, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                fecha = cursor.getString(cursor.getColumnIndex("ver_hora"));
                cursor.close();
            } else {
                fecha = "No se ha registrado la fecha/hora";
            }
        } catch (Exception e) {

            if (e.getCause() != null) {
                Log.e("DB: N/E version", e.getMessage());
            }

            fecha = "La base de datos no está actualizada o se ha generado con errores";
        }


        return fecha;
    }

    /**
     * Same split as in obtener_codigos_catalogo, for one product. Element 0 lists the allergen
     * numbers whose cal_nocont is "0", element 1 the rest, comma-separated. Returns null when both
     * lists are empty, including when the product has no allergen rows.
     */
    public String[] obtener_alergenos_codigo(long subclave) {

        String[] resultado = new String[]{"", ""};

        String consulta = "SELECT ale_numale,cal_nocont " +
                "FROM codigos_alergenos LEFT JOIN alergenos " +
                "ON cal_numale=ale_numale WHERE cal_clave=";
        consulta += subclave + " ORDER BY ale_numale";

        Cursor cursor2 = db.rawQuery(consulta, new String[]{});
        // When this count is 0 no row is read, both lists stay empty, and the method returns null.
        int cantidad_alergenos = cursor2.getCount();

        if (cantidad_alergenos > 0) { // Existe algún alergeno.

            boolean resultado2 = false;
            resultado2 = cursor2 != null && cursor2.moveToFirst();

            if (resultado2) {

                do {
                    if (cursor2.getString(cursor2.getColumnIndex("cal_nocont")).equalsIgnoreCase("0")) {
                        resultado[0] += cursor2.getString(cursor2.getColumnIndex("ale_numale")) + ",";
                    } else {
                        resultado[1] += cursor2.getString(cursor2.getColumnIndex("ale_numale")) + ",";
                    }
                } while (cursor2.moveToNext());
            }

            cursor2.close();

            // Eliminar caracter final.
            if (resultado[0].length() > 0) {
                resultado[0] = resultado[0].substring(0, resultado[0].length() - 1);
            }

            // Eliminar caracter final.
            if (resultado[1].length() > 0) {
                resultado[1] = resultado[1].substring(0, resultado[1].length() - 1);
            }

        }

        if (resultado[0].length() > 0 || resultado[1].length() > 0) {
            return resultado;
        } else {
            return null;
        }

    }

    /**
     * Rebuilds cobros_temp with one row per receivable of the entity, ordered by date and invoice,
     * carrying a sequential _id from 1 and a running total, and returns a cursor over it that has
     * not been moved. Example: amounts 100.00, 50.50 and 20.00 give totals 100.00, 150.50 and
     * 170.50.
     */
    public Cursor obtener_cobros_pendientes(long entidad) {

        db.execSQL("DROP TABLE IF EXISTS cobros_temp");

        String consulta = "CREATE TABLE IF NOT EXISTS cobros_temp AS ";
        // WHERE 1=2 copies the columns of cobros plus total and _id but no rows, leaving an empty
        // table to fill below.
        consulta += "SELECT *, 000000.00 AS total, 0000 as _id FROM cobros WHERE 1=2";
        db.execSQL(consulta);

        // Amounts are rounded to two decimals in the query, so the running total adds up the
        // rounded values.
        consulta = "SELECT cob_fecha,cob_nument,cob_numfra,round(cob_importe,2) as cob_importe, ";
        consulta += "000000.00 AS total, 0 as _id FROM cobros WHERE cob_nument=" + entidad + " ORDER BY cob_fecha,cob_numfra";

        Cursor cursor = db.rawQuery(consulta, new String[]{});
        boolean resultado = false;
        String fecha = "";
        int linea = 1;
        ContentValues campos = new ContentValues();

        double total = 0;

        resultado = cursor != null && cursor.moveToFirst();

        if (resultado) {
            do {
                fecha = cursor.getString(cursor.getColumnIndex("cob_fecha"));
                // A date with a dash at index 4, as in the yyyy-mm-dd layout, is reformatted by
                // Funciones.formatea_fecha; other layouts are kept. A value shorter than five
                // characters makes substring throw.
                if (fecha.substring(4, 5).contentEquals("-")) {
                    fecha = Funciones.formatea_fecha(fecha);
                }

                total += cursor.getDouble(cursor.getColumnIndex("cob_importe"));

                // The same ContentValues is reused for every row, but all six keys are overwritten
                // each time, so no value carries over. Columns of cobros not listed here stay NULL
                // in cobros_temp.
                campos.put("_id", linea);
                campos.put("cob_fecha", fecha);
                campos.put("cob_nument", cursor.getInt(cursor.getColumnIndex("cob_nument")));
                campos.put("cob_numfra", cursor.getString(cursor.getColumnIndex("cob_numfra")));
                campos.put("cob_importe", cursor.getDouble(cursor.getColumnIndex("cob_importe")));
                campos.put("total", total);
                linea++;

                db.insert("cobros_temp", "", campos);

            } while (cursor.moveToNext());
        }

        cursor.close();

        cursor = db.query("cobros_temp", null, null, null, null, null, null);

        return cursor;
    }

    /**
     * Sum of the entity's amounts, rounded to two decimals. An aggregate always returns one row;
     * with no receivables the sum is NULL and getDouble reads it as 0. The ORDER BY does not
     * change a single aggregate row.
     */
    public double obtener_total_cobros_pendientes(long cliente) {

        double total = 0;

        String consulta = "SELECT round(sum(cob_importe),2) AS total, 0 as _id ";
        consulta += "FROM cobros WHERE cob_nument=" + cliente + " ORDER BY cob_fecha,cob_numfra";

        Cursor cursor = db.rawQuery(consulta, new String[]{});

        boolean resultado = false;

        resultado = cursor != null && cursor.moveToFirst();

        if (resultado) {
            total = cursor.getDouble(cursor.getColumnIndex("total"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return total;
    }

    /**
     * Reads the client's risc column; 0 when the entity is not in clientes.
     */
    public double obtener_total_riesgo_cliente(long cliente) {

        double total = 0;

        Cursor cursor = this.db.query("clientes", null, "ent_subclave=" + cliente, null, null, null, null);

        boolean resultado = false;

        resultado = cursor != null && cursor.moveToFirst();

        if (resultado) {
            total = cursor.getDouble(cursor.getColumnIndex("risc"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return total;
    }

    /**
     * Reads the client's lim_diafra column; 0 when the entity is not in clientes.
     */
    public int obtener_total_dias_riesgo_cliente(long cliente) {

        int total = 0;

        Cursor cursor = this.db.query("clientes", null, "ent_subclave=" + cliente, null, null, null, null);

        boolean resultado = false;

        resultado = cursor != null && cursor.moveToFirst();

        if (resultado) {
            total = cursor.getInt(cursor.getColumnIndex("lim_diafra"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return total;
    }

    /**
     * First cob_fecha of the entity in the column's sort order, or an empty string when it has no
     * receivables. The value is returned as stored, without the reformatting done in
     * obtener_cobros_pendientes.
     */
    public String obtener_dia_primera_factura_cliente(long cliente) {

        String fecha = "";

        String consulta = "SELECT cob_fecha as fecha, 0 as _id ";
        consulta += "FROM cobros WHERE cob_nument=" + cliente + " ORDER BY cob_fecha";

        Cursor cursor = db.rawQuery(consulta, new String[]{});

        boolean resultado = false;

        resultado = cursor != null && cursor.moveToFirst();

        if (resultado) {
            fecha = cursor.getString(cursor.getColumnIndex("fecha"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return fecha;
    }

    /**
     * Same as obtener_dia_primera_factura_cliente, but ordered by and returning cob_vto.
     */
    public String obtener_dia_primer_vencimiento_cliente(long cliente) {

        String fecha = "";

        String consulta = "SELECT cob_vto as fecha, 0 as _id ";
        consulta += "FROM cobros WHERE cob_nument=" + cliente + " ORDER BY cob_vto";

        Cursor cursor = db.rawQuery(consulta, new String[]{});

        boolean resultado = false;

        resultado = cursor != null && cursor.moveToFirst();

        if (resultado) {
            fecha = cursor.getString(cursor.getColumnIndex("fecha"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return fecha;
    }

    /**
     * Returns one cursor joining two sources. The first is the entity's purchase history for
     * products not yet on an order line, with zero quantities and the list price. The second is
     * its order lines, with their quantities, price, discounts and comment. Both halves produce
     * the same column list, which is the set temp_codigos reads; no ORDER BY is given.
     */
    public Cursor obtener_codigos_cliente(long clave) {

        // ult_preu-ult_preu yields 0 from the same row (or NULL when ult_preu is NULL), and
        // cod_subclave-cod_subclave does the same for numlin. This gives numeric placeholder
        // columns aligned with the order half of the UNION.
        String query = "SELECT cod_numcod, UPPER(cod_nomcod) as cod_nomcod, cod_unicaj, ult_preu-ult_preu AS cajasA , ult_preu-ult_preu AS unidadesA, ult_preu-ult_preu AS cajasB , ult_preu-ult_preu AS unidadesB,";
        query += "ult_preu-ult_preu AS cajasAB , ult_preu-ult_preu AS unidadesAB, 0 AS cajasSC, 0 AS unidadesSC, 0 as muestra,'' as coment,";
        query += "cod_precio AS precio, 0.0 as precio_caja, '   ' as tarifa_u, '   ' as tarifa_c, 0 AS caract, ult_preu, ult_fecha, ult_acum, cod_subclave-cod_subclave AS numlin, ult_numcod, ult_preu-ult_preu AS descuentoA,";
        query += " ult_preu-ult_preu AS descuentoB, ult_cajas, ult_unidades, quant_acum_any, 0 AS demanat, '' AS promocio, cod_subclave, cod_tipuni, cod_subclave as _id FROM UltimasCompras ";
        query += "INNER JOIN codigos ON cod_subclave=ult_numcod WHERE ult_nument = " + clave;
        // Products already ordered are left out of the history half, so each product comes from
        // only one source, though a product on several order lines still yields one row per line.
        query += " AND ult_numcod NOT IN (SELECT ped_numcod FROM pedidos WHERE ped_nument = " + clave + ") ";

        query += "UNION SELECT cod_numcod,UPPER(cod_nomcod) as cod_nomcod,cod_unicaj,ped_cajaA AS cajasA, ped_uniA AS unidadesA, ped_cajaB AS cajasB , ped_uniB AS unidadesB,";
        query += "ped_cajaAB AS cajasAB , ped_uniAB AS unidadesAB, ped_cajasc AS cajasSC, ped_unisc AS unidadesSC, 0 as muestra,";
        query += "ped_coment AS coment, ped_precio AS precio, ped_precio as precio_caja, '   ' as tarifa_u, '   ' as tarifa_c, ped_carac AS caract,";
        // The order half formats ult_fecha with strftime('%d-%m-%Y'), while the history half keeps
        // the stored value; temp_codigos reformats only values with a dash at index 4.
        query += "ult_preu, strftime('%d-%m-%Y', ult_fecha) as ult_fecha, ult_acum, ped_numlin AS numlin, ped_numcod AS ult_numcod, ped_dtoa AS descuentoA,";
        // The LEFT JOIN keeps order lines for products the client never bought, with NULL history
        // columns.
        query += "ped_dtob AS descuentoB, ult_cajas, ult_unidades , quant_acum_any, 0 AS demanat, '' AS promocio, cod_subclave, cod_tipuni, cod_subclave as _id FROM pedidos INNER JOIN codigos ON cod_subclave=ped_numcod LEFT JOIN UltimasCompras ON ped_nument=ult_nument AND ped_numcod=ult_numcod";
        query += " WHERE ped_nument = " + clave;
        Cursor cursor = db.rawQuery(query, new String[]{});

        return cursor;
    }

    /**
     * Returns two rows of monthly figures for one client: the 'Anterior' row (_id 0) from the
     * fact_1_xx columns and the 'Actual' row (_id 1) from fact_2_xx. An entity missing from
     * clientes gives an empty cursor.
     */
    public Cursor obtener_datos_comparativa(long entidad) {

        String consulta = "";

        // This all-rows query is used only for its column count, which shows whether the billing
        // columns exist.
        Cursor cursor = db.query("clientes", null, null, null, null, null, null);
        int campos = cursor.getColumnCount();

        if (campos == 17) { // Tabla de clientes sin campos de facturación

            consulta = "SELECT 'Anterior' as ejercicio, 0 as enero, 0 as febrero, 0 as marzo, 0 as abril, 0 as mayo, 0 as junio, 0 as julio, 0 as agosto, 0 as septiembre, 0 as octubre, 0 as noviembre, 0 as diciembre, 0 as _id FROM clientes WHERE ent_subclave=";
            consulta += entidad + " UNION ";
            consulta += "SELECT 'Actual' as ejercicio, 0 as enero, 0 as febrero, 0 as marzo, 0 as abril, 0 as mayo, 0 as junio, 0 as julio, 0 as agosto, 0 as septiembre, 0 as octubre, 0 as noviembre, 0 as diciembre, 1 as _id FROM clientes WHERE ent_subclave=";
            // DESC puts 'Anterior' before 'Actual', because their second letters compare as 'n'
            // after 'c'.
            consulta += entidad + " ORDER BY ejercicio DESC";

        } else {

            consulta = "SELECT 'Anterior' as ejercicio, ";
            consulta += "fact_1_01 as enero, ";
            consulta += "fact_1_02 as febrero, ";
            consulta += "fact_1_03 as marzo, ";
            consulta += "fact_1_04 as abril, ";
            consulta += "fact_1_05 as mayo, ";
            consulta += "fact_1_06 as junio, ";
            consulta += "fact_1_07 as julio, ";
            consulta += "fact_1_08 as agosto, ";
            consulta += "fact_1_09 as septiembre, ";
            consulta += "fact_1_10 as octubre, ";
            consulta += "fact_1_11 as noviembre, ";
            consulta += "fact_1_12 as diciembre, 0 as _id ";
            consulta += "FROM clientes WHERE ent_subclave=";
            consulta += entidad + " UNION ";

            consulta += "SELECT 'Actual' as ejercicio, ";
            consulta += "fact_2_01 as enero, ";
            consulta += "fact_2_02 as febrero, ";
            consulta += "fact_2_03 as marzo, ";
            consulta += "fact_2_04 as abril, ";
            consulta += "fact_2_05 as mayo, ";
            consulta += "fact_2_06 as junio, ";
            consulta += "fact_2_07 as julio, ";
            consulta += "fact_2_08 as agosto, ";
            consulta += "fact_2_09 as septiembre, ";
            consulta += "fact_2_10 as octubre, ";
            consulta += "fact_2_11 as noviembre, ";
            consulta += "fact_2_12 as diciembre, 1 as _id ";
            consulta += "FROM clientes WHERE ent_subclave=";
            consulta += entidad + " ORDER BY ejercicio DESC";


        }

        cursor = db.rawQuery(consulta, new String[]{});

        return cursor;
    }

    /**
     * Same two rows as obtener_datos_comparativa, summed over every client, rounded to two
     * decimals and cast to text. In the 17-column layout each client produces identical zero rows,
     * and UNION collapses them to two.
     */
    public Cursor obtener_datos_comparativa_agente() {

        String campos = "";
        String consulta = "";

        Cursor cursor = db.query("clientes", null, null, null, null, null, null);
        int numero_campos = cursor.getColumnCount();


        if (numero_campos == 17) { // Tabla de clientes sin campos de facturación

            consulta = "SELECT 'Anterior' as ejercicio, 0 as enero, 0 as febrero, 0 as marzo, 0 as abril, 0 as mayo, 0 as junio, 0 as julio, 0 as agosto, 0 as septiembre, 0 as octubre, 0 as noviembre, 0 as diciembre, 0 as _id FROM clientes";
            consulta += " UNION ";
            consulta += "SELECT 'Actual' as ejercicio, 0 as enero, 0 as febrero, 0 as marzo, 0 as abril, 0 as mayo, 0 as junio, 0 as julio, 0 as agosto, 0 as septiembre, 0 as octubre, 0 as noviembre, 0 as diciembre, 1 as _id FROM clientes";
            consulta += " ORDER BY ejercicio DESC";

        } else {

            consulta = "SELECT 'Anterior' as ejercicio, ";
            campos = "CAST(round(sum(fact_1_01),2) as text) as enero, ";
            campos += "CAST(round(sum(fact_1_02),2) as text) as febrero, ";
            campos += "CAST(round(sum(fact_1_03),2) as text) as marzo, ";
            campos += "CAST(round(sum(fact_1_04),2) as text) as abril, ";
            campos += "CAST(round(sum(fact_1_05),2) as text) as mayo, ";
            campos += "CAST(round(sum(fact_1_06),2) as text) as junio, ";
            campos += "CAST(round(sum(fact_1_07),2) as text) as julio, ";
            campos += "CAST(round(sum(fact_1_08),2) as text) as agosto, ";
            campos += "CAST(round(sum(fact_1_09),2) as text) as septiembre, ";
            campos += "CAST(round(sum(fact_1_10),2) as text) as octubre, ";
            campos += "CAST(round(sum(fact_1_11),2) as text) as noviembre, ";
            campos += "CAST(round(sum(fact_1_12),2) as text) as diciembre, 0 as _id FROM clientes";
            consulta += campos + " UNION ";

            consulta += "SELECT 'Actual' as ejercicio, ";
            campos = "CAST(round(sum(fact_2_01),2) as text) as enero, ";
            campos += "CAST(round(sum(fact_2_02),2) as text) as febrero, ";
            campos += "CAST(round(sum(fact_2_03),2) as text) as marzo, ";
            campos += "CAST(round(sum(fact_2_04),2) as text) as abril, ";
            campos += "CAST(round(sum(fact_2_05),2) as text) as mayo, ";
            campos += "CAST(round(sum(fact_2_06),2) as text) as junio, ";
            campos += "CAST(round(sum(fact_2_07),2) as text) as julio, ";
            campos += "CAST(round(sum(fact_2_08),2) as text) as agosto, ";
            campos += "CAST(round(sum(fact_2_09),2) as text) as septiembre, ";
            campos += "CAST(round(sum(fact_2_10),2) as text) as octubre, ";
            campos += "CAST(round(sum(fact_2_11),2) as text) as noviembre, ";
            campos += "CAST(round(sum(fact_2_12),2) as text) as diciembre, 0 as _id FROM clientes";
            consulta += campos + " ORDER BY ejercicio DESC";

        }

        cursor = db.rawQuery(consulta, new String[]{});

        return cursor;
    }

    /**
     * All notes of the entity, with rowid exposed as _id, the column Android's CursorAdapter
     * requires. The cursor is not moved.
     */
    public Cursor obtener_notas_cliente(long clave) {

        String consulta = "SELECT rowid as _id, * FROM notas WHERE nen_clave = "
                + clave;

        Cursor cursor = db.rawQuery(consulta, new String[]{});

        return cursor;
    }

    /**
     * Every note ordered by entity and positioned on the first row, or null when there are none.
     */
    public Cursor obtener_notas() {

        Cursor cursor = this.db.query("notas", null, null, null, null, null, "nen_clave");

        if (cursor == null || !cursor.moveToFirst()) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Totals the entity's order lines with tax. Element 0 is the whole order, 1 the A quantities,
     * 2 the B quantities, and 3 a third group fixed at zero. Each line's base is boxes × units per
     * box × unit weight × price, plus units × unit weight × price, less the A or B discount; the
     * tiv_poriva and tiv_porrec rates are then added on top.
     */
    public double[] obtener_total_pedido(long entidad) {

        double[] resultado = new double[]{0, 0, 0, 0};

        Cursor cursor = db.query("pedidos",
                new String[]{"ped_cajaA", "ped_cajaB", "ped_cajaAB", "ped_uniA", "ped_uniB", "ped_uniAB", "ped_numcod", "ped_precio", "ped_dtoa", "ped_dtob"},
                "ped_nument=" + entidad,
                null, null, null, null);

        // moveToNext from the initial position before the first row visits every line, including
        // the first.
        while (cursor.moveToNext()) {
            long subclave = Long.parseLong(cursor.getString(cursor.getColumnIndex("ped_numcod")));

            // Rates are fetched per line because they depend on both the product's tax type and
            // the client.
            double[] porcentajes = obtener_porcentaje_impuestos(entidad, subclave);

            // Percentages become fractions here: 21 becomes 0.21.
            float poriva = (float) (porcentajes[0] / 100);
            float porrec = (float) (porcentajes[1] / 100);

            int unicaj = obtener_unidades_caja(subclave);

            boolean peso = unidad_es_peso(subclave);

            // Products not sold by weight count with a weight of 1, and a zero weight is also
            // treated as 1 so the line is not cancelled out.
            float peso_unitario = 1;
            if (peso) {
                peso_unitario = obtener_peso_unitario(subclave);
            }

            if (peso_unitario == 0) {
                peso_unitario = 1;
            }

            // calculo del precio final
            float precio = Float.parseFloat(cursor.getString(cursor
                    .getColumnIndex("ped_precio")));

            float cajaa, cajab, unia, unib;
            if (cursor.getString(cursor.getColumnIndex("ped_cajaA")) != null) {
                // Worked line: 2 boxes of 12 units at 1.50 with weight 1 give 36.00, and 4 loose
                // units give 6.00. A 10% A discount removes 4.20, leaving a base of 37.80, and 21%
                // IVA with no recargo brings it to about 45.74.
                cajaa = (Float.parseFloat(cursor.getString(cursor
                        .getColumnIndex("ped_cajaA")))) * unicaj * peso_unitario * precio;
            } else {
                cajaa = 0;
            }

            if (cursor.getString(cursor.getColumnIndex("ped_cajaB")) != null) {
                cajab = (Float.parseFloat(cursor.getString(cursor
                        .getColumnIndex("ped_cajaB"))))
                        * unicaj * peso_unitario * precio;
            } else {
                cajab = 0;
            }

            if (cursor.getString(cursor.getColumnIndex("ped_uniA")) != null) {
                unia = Float.parseFloat(cursor.getString(cursor
                        .getColumnIndex("ped_uniA")))
                        * precio * peso_unitario;
            } else {
                unia = 0;
            }

            if (cursor.getString(cursor.getColumnIndex("ped_uniB")) != null) {
                unib = Float.parseFloat(cursor.getString(cursor
                        .getColumnIndex("ped_uniB")))
                        * precio * peso_unitario;
            } else {
                unib = 0;
            }

            // Discount A applies only to the A amounts and discount B only to the B amounts, each
            // as a percentage.
            float dto1 = 0, dto2 = 0;
            if (cursor.getString(cursor.getColumnIndex("ped_dtoa")) != null) {
                dto1 = (Float.parseFloat(cursor.getString(cursor
                        .getColumnIndex("ped_dtoa"))) / 100)
                        * (cajaa + unia);
            } else {
                dto1 = 0;
            }

            if (cursor.getString(cursor.getColumnIndex("ped_dtob")) != null) {
                dto2 = (cajab + unib)
                        * (Float.parseFloat(cursor.getString(cursor
                        .getColumnIndex("ped_dtob"))) / 100);
            } else {
                dto2 = 0;
            }

            // Bases sin IVA de la línea
            double sbseniva = cajaa + cajab - 0 + unia + unib - 0 - dto1 - dto2;
            // The A and B bases split the whole-line base: A is box and unit A amounts less
            // discount A, B the same with discount B.
            double sbseniva_a = cajaa + unia - dto1;
            double sbseniva_b = cajab + unib - dto2;
            double sbseniva_c = 0;

            // Base + IVA + recargo
            resultado[0] += sbseniva + sbseniva * poriva + sbseniva * porrec;
            // Each total is base × (1 + IVA rate + recargo rate), with the rates already divided
            // by 100.
            resultado[1] += sbseniva_a + sbseniva_a * poriva + sbseniva_a * porrec;
            resultado[2] += sbseniva_b + sbseniva_b * poriva + sbseniva_b * porrec;
            resultado[3] += sbseniva_c + sbseniva_c * poriva + sbseniva_c * porrec;
        }

        cursor.close();

        return resultado;
    }

    /**
     * Flags every note as transferred, with no filter by entity.
     */
    public void marcar_notas_traspasadas() {
        db.execSQL("UPDATE notas SET traspasado=1");
    }

    /**
     * Hides prices for a client only when enc_nmopre is exactly "1"; a missing client or a failed
     * query keeps the default true.
     */
    public boolean mostrar_precio_cliente(long cliente) {
        String query = "SELECT enc_nmopre FROM clientes WHERE ent_subclave = " + cliente;
        boolean mostrar = true;

        try {

            Cursor cursor = db.rawQuery(query, new String[]{});

            if (cursor != null && cursor.moveToFirst()) {
                mostrar = !"1".equals(cursor.getString(cursor.getColumnIndex("enc_nmopre"))) ? true : false;
            }

        } catch (Exception e) {
            Log.e("Mostrar Precio", e.getMessage());
        }

        return mostrar;
    }

    /**
     * Selects from codigos_temp. Type 1 returns rows with any non-zero quantity, and type 2 rows
     * with a non-zero previous box or unit count. Type 3, or any other value, leaves the filter
     * null, meaning every row. The cursor is moved to its first row, which may not exist.
     */
    public Cursor obtener_codigos_temporales(long entidad, int tipo_datos) {

        String where = null;

        switch (tipo_datos) {
            // Pedidos
            case 1:
                where = "cajasA!=0";
                where += " OR " + "cajasB!=0";
                where += " OR " + "cajasAB!=0";
                where += " OR " + "cajasSC!=0";

                where += " OR " + "unidadesA!=0";
                where += " OR " + "unidadesB!=0";
                where += " OR " + "unidadesAB!=0";
                where += " OR " + "unidadesSC!=0";
                break;

            // Compras anteriores
            case 2:
                where = "ult_cajas!=0";
                where += " OR " + "ult_unidades!=0";
                break;

            case 3:
                break;
        }


        Cursor cursor = db.query("codigos_temp",
                null,
                where,
                null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Builds one text with a "code: comment" line for each of the entity's order lines whose
     * comment is not empty. Every occurrence of "code: " is removed from the stored comment first,
     * so "A12: urgent" yields "A12: urgent\n" rather than a doubled prefix. Returns an empty
     * string when there are no lines.
     */
    public String obtener_comentarios_lineas(long entidad) {

        Cursor cursor = this.db.query("pedidos",
                new String[]{"ped_coment", "ped_numcod"},
                "ped_nument=" + entidad,
                null, null, null, null);

        boolean resultado = (cursor != null && cursor.moveToFirst());
        String comentarios = "";
        String clave = "";

        if (resultado) {
            clave = obtener_clave_codigo(cursor.getLong(cursor.getColumnIndex("ped_numcod")));

            // The first row is handled before the loop because moveToFirst already positioned the
            // cursor on it.
            if (!cursor.getString(cursor.getColumnIndex("ped_coment")).isEmpty()) {
                comentarios = clave + ": " + cursor.getString(cursor.getColumnIndex("ped_coment")).replace(clave + ": ", "") + "\n";

            } else {
                comentarios = "";
            }

            while (cursor.moveToNext()) {

                clave = obtener_clave_codigo(cursor.getLong(cursor.getColumnIndex("ped_numcod")));

                if (!cursor.getString(cursor.getColumnIndex("ped_coment")).isEmpty()) {
                    comentarios += clave + ": " + cursor.getString(cursor.getColumnIndex("ped_coment")).replace(clave + ": ", "") + "\n";
                }
            }
        }

        cursor.close();

        return comentarios;
    }

    /**
     * Whole client row positioned on the first match, or null.
     */
    public Cursor obtener_datos_cliente(long clave) {

        Cursor cursor = this.db.query("clientes",
                null,
                "ent_subclave=" + clave,
                null, null, null, null);

        if (cursor == null || !cursor.moveToFirst()) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Looks a product up by its code text, quoted into the filter; null when not found.
     */
    public Cursor obtener_datos_codigo(String cod_numcod) {
        Cursor cursor = this.db.query("codigos", null, "cod_numcod='" + cod_numcod + "'", null, null, null, null);

        if (cursor == null || !cursor.moveToFirst()) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Looks a product up by its subclave; null when not found.
     */
    public Cursor obtener_datos_codigo(long entidad) {
        Cursor cursor = this.db.query("codigos", null, "cod_subclave=" + entidad, null, null, null, null);

        if (cursor == null || !cursor.moveToFirst()) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * tipos_iva row for the given code, positioned on it, or null.
     */
    public Cursor obtener_datos_tipo_iva(String clave) {

        Cursor cursor = this.db.query("tipos_iva",
                null,
                "tiv_numtiv='" + clave + "'",
                null, null, null, null);

        if (cursor == null || !cursor.moveToFirst()) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * cod_foto of the product, or an empty string when the product is missing or the query fails.
     */
    public String obtener_foto_codigo(long entidad) {
        String foto = "";
        try {
            Cursor cursor = db.query("codigos", new String[]{"cod_foto"}, "cod_subclave=" + entidad, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                foto = cursor.getString(cursor.getColumnIndex("cod_foto"));
            }

            cursor.close();
        } catch (Exception e) {
            Log.e("Obtener Foto", e.getMessage());
        }

        return foto;
    }

    /**
     * Returns ale_fotsi when si_alergeno is true and ale_fotno otherwise, for the allergen with
     * that number; empty when not found.
     */
    public String obtener_foto_alergeno(String numero, boolean si_alergeno) {
        String foto = "";
        try {
            Cursor cursor;
            if (si_alergeno) {
                cursor = db.query("alergenos", new String[]{"ale_fotsi"}, "ale_numale='" + numero + "'", null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    foto = cursor.getString(cursor.getColumnIndex("ale_fotsi"));
                }
            } else {
                cursor = db.query("alergenos", new String[]{"ale_fotno"}, "ale_numale='" + numero + "'", null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    foto = cursor.getString(cursor.getColumnIndex("ale_fotno"));
                }
            }

            cursor.close();
        } catch (Exception e) {
            Log.e("Obtener foto al.", e.getMessage());
        }

        return foto;
    }

    /**
     * ale_nomale of the allergen with that number; empty when not found or on error.
     */
    public String obtener_descripcion_alergeno(String numero) {
        String descripcion = "";
        try {
            Cursor cursor = db.query("alergenos", new String[]{"ale_nomale"}, "ale_numale='" + numero + "'", null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                descripcion = cursor.getString(cursor.getColumnIndex("ale_nomale"));
            }

            cursor.close();
        } catch (Exception e) {
            Log.e("Obtener Desc.", e.getMessage());
        }


        return descripcion;
    }

    /**
     * cod_numcod for a subclave; obtener_comentarios_lineas uses it to prefix comments.
     */
    public String obtener_clave_codigo(long entidad) {
        String clave_codigo = "";
        try {
            Cursor cursor = this.db.query("codigos", new String[]{"cod_numcod"}, "cod_subclave=" + entidad, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                clave_codigo = cursor.getString(cursor.getColumnIndex("cod_numcod"));
            }

            cursor.close();
        } catch (Exception e) {
            Log.e("Obtener clave cod.", e.getMessage());
        }

        return clave_codigo;
    }

    /**
     * cod_nomcod for a subclave, or an empty string.
     */
    public String obtener_nombre_codigo(long entidad) {
        String nombre_codigo = "";
        try {
            Cursor cursor = this.db.query("codigos", new String[]{"cod_nomcod"}, "cod_subclave=" + entidad, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                nombre_codigo = cursor.getString(cursor.getColumnIndex("cod_nomcod"));
            }

            cursor.close();
        } catch (Exception e) {
            Log.e("Obtener nombre cod.", e.getMessage());
        }

        return nombre_codigo;
    }

    /**
     * Returns the product's cod_caract text, or an empty string.
     */
    public String obtener_descripcion_codigo(long entidad) {
        String descripcion_codigo = "";
        try {
            Cursor cursor = this.db.query("codigos", new String[]{"cod_caract"}, "cod_subclave=" + entidad, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                descripcion_codigo = cursor.getString(cursor.getColumnIndex("cod_caract"));
            }

            cursor.close();
        } catch (Exception e) {
            Log.e("Obtener desc. cod.", e.getMessage());
        }

        return descripcion_codigo;
    }

    /**
     * Every order line, ordered by entity and positioned on the first row, or null when pedidos is
     * empty.
     */
    public Cursor obtener_lineas_pedidos() {

        Cursor cursor = this.db.query("pedidos",
                null,
                null,
                null, null, null, "ped_nument");

        if (cursor == null || !cursor.moveToFirst()) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Searches codigos. A patron starting with a digit matches anywhere in cod_numcod, any other
     * patron matches anywhere in cod_nomcod, and an empty patron lists every product. Results are
     * ordered by code, with zero quantity columns added. Returns null when the database cannot be
     * reopened or nothing matches.
     */
    public Cursor obtener_nuevo_codigo(String patron) {

        String sentencia = "";
        String[] argumentos = new String[]{};

        if (patron.length() == 0) {
            // An empty patron becomes "*", which selects the query without a WHERE clause below.
            patron = "*";
        }

        // The digit test reads the untrimmed first character, so " 12" with a leading space
        // searches names, not codes.
        boolean entrada_numerica = Character.isDigit((patron.charAt(0))); // Comprueba si entrada es número/letra

        if (entrada_numerica) {
            sentencia = "SELECT cod_numcod, upper(cod_nomcod) as cod_nomcod, cod_unicaj, cod_precio, cod_subclave, cod_tipuni, cod_subclave as _id,0.00 as precio,0 as unidadesA, 0 as cajasA, 0 as unidadesSC, 0 as cajasSC, 0 as muestra, existencia FROM codigos ";
            sentencia += " WHERE cod_numcod like ?";
            argumentos = new String[]{"%" + patron.trim() + "%"};
        } else {
            if (patron != "*") {
                sentencia = "SELECT cod_numcod, upper(cod_nomcod) as cod_nomcod, cod_unicaj, cod_precio, cod_subclave, cod_tipuni, cod_subclave as _id,0.00 as precio,0 as unidadesA, 0 as cajasA, 0 as unidadesSC, 0 as cajasSC, 0 as muestra, existencia FROM codigos ";
                sentencia += " WHERE cod_nomcod like ?";
                argumentos = new String[]{"%" + patron.trim() + "%"};
            } else {
                sentencia = "SELECT cod_numcod, upper(cod_nomcod) as cod_nomcod, cod_unicaj, cod_precio, cod_subclave, cod_tipuni, cod_subclave as _id,0.00 as precio,0 as unidadesA, 0 as cajasA, 0 as unidadesSC, 0 as cajasSC, 0 as muestra, existencia FROM codigos ";
                sentencia += " ";
            }
        }

        sentencia += " ORDER BY cod_numcod ";

        // The query runs only after the database is reopened.
        if (abrir_db()) {
            Cursor cursor = null;
            cursor = this.db.rawQuery(sentencia, argumentos);

            if (cursor != null && cursor.moveToFirst()) {
                return cursor;
            } else
                return null;
        }

        return null;
    }

    /**
     * Number of order lines for the entity; 0 when there are none.
     */
    public int obtener_num_lineas_pedido(long entidad) {
        int numero = 0;

        Cursor cursor = this.db.query("pedidos",
                null,
                "ped_nument=" + entidad,
                null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            numero = cursor.getCount();
        }

        return numero;
    }

    /**
     * Returns [tiv_poriva, tiv_porrec] for the product's tax type, with the second zeroed unless
     * cliente_minorista returns true. Example: rates 21 and 5.2 give [21, 5.2] in that case and
     * [21, 0] otherwise. An unknown tax type leaves both at 0.
     */
    public double[] obtener_porcentaje_impuestos(long entidad, long subclave) {
        double[] porcentajes = new double[2];

        boolean minorista = cliente_minorista(entidad);
        String clave_iva = obtener_tipo_iva_codigo(subclave);

        Cursor cursor = this.db.query("tipos_iva",
                new String[]{"tiv_poriva", "tiv_porrec"},
                "tiv_numtiv='" + clave_iva + "'",
                null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            porcentajes[0] = Double.parseDouble(cursor.getString(cursor
                    .getColumnIndex("tiv_poriva")));
            porcentajes[1] = Double.parseDouble(cursor.getString(cursor
                    .getColumnIndex("tiv_porrec")));
        }

        cursor.close();

        if (!minorista) {
            porcentajes[1] = 0d;
        }

        return porcentajes;
    }

    /**
     * Lists routes with a synthetic first row: _id 0, code "00  " and a fixed label, which
     * obtener_clientes reads as every route. The other rows use rowid as _id and are ordered by
     * it. The synthetic row is selected FROM rutas, so it appears only when rutas has at least one
     * row, and UNION reduces its repeats to one.
     */
    public Cursor obtener_rutas() {

        Cursor cursor = null;

        // The transaction is ended without setTransactionSuccessful, which rolls it back; only a
        // read ran inside it, so nothing is discarded.
        db.beginTransaction();
        try {
            String consulta;

            consulta = "SELECT 0 as _id, '00  ' as rut_numrut, '*** TODAS LAS RUTAS ***' as rut_nomrut FROM rutas UNION SELECT rowid as _id, rut_numrut, rut_nomrut FROM rutas ORDER BY _id";
            cursor = db.rawQuery(consulta, new String[]{});

        } catch (Exception e) {
            Log.e("Obtener Rutas", e.getMessage());
        } finally {
            db.endTransaction();
        }

        return cursor;
    }

    /**
     * Maps an entity key (ent_subclave) to cli_subclave, the key tariffs refer to through
     * tar_numcli. When several rows match, the smallest is taken; when none match, 0.
     */
    public long obtener_subclave_cliente(long entidad) {

        long clave = 0;

        Cursor cursor = this.db.query("clientes",
                new String[]{"cli_subclave"},
                "ent_subclave=" + String.valueOf(entidad),
                null, null, null, "cli_subclave");

        if (cursor != null && cursor.moveToFirst()) {
            clave = cursor.getLong(cursor.getColumnIndex("cli_subclave"));
        }

        cursor.close();

        return clave;
    }

    /**
     * cli_numsub of the client, or an empty string when the entity is missing.
     */
    public String obtener_subcuenta_cliente(long subclave) {
        Cursor cursor = this.db.query("clientes",
                new String[]{"cli_numsub"},
                "ent_subclave=" + String.valueOf(subclave),
                null, null, null, "cli_subclave");

        String subcuenta = "";

        if (cursor != null && cursor.moveToFirst()) {
            subcuenta = cursor.getString(cursor.getColumnIndex("cli_numsub"));
        }

        cursor.close();

        return subcuenta;
    }

    /**
     * Gathers stock figures for a product code: the pending receipt from pdte_recibir, with its
     * supplier's pro_coment as plazo_entrega; the pending quantity from pdte_servir; and
     * existencia from codigos. Each lookup compares UPPER(column) with clave as given, so clave
     * must already be upper case: stored "ab12" matches "AB12" but not "ab12". Only the first row
     * of each table is read.
     */
    public Stocks obtener_stocks(String clave) {
        Stocks stocks = new Stocks();
        Cursor cursor = null;
        String consulta;

        // Primero: PDTE_RECIBIR
        db.beginTransaction();
        // Each read is wrapped in a transaction that is ended without being marked successful; no
        // writes happen inside, so data is unaffected.
        try {
            consulta = "SELECT * FROM pdte_recibir WHERE UPPER(prec_numcod)='" + clave + "'";
            cursor = db.rawQuery(consulta, new String[]{});

        } catch (Exception e) {
            Log.e("Obtener Stocks. cod.", e.getMessage());
        } finally {
            db.endTransaction();
        }

        if (cursor != null && cursor.moveToFirst()) {
            stocks.recepcion.setCantidad(cursor.getDouble(cursor.getColumnIndex("prec_cantidad")));
            stocks.recepcion.setFechaPedido(cursor.getString(cursor.getColumnIndex("prec_fecped")));
            stocks.recepcion.setFechaPrevista(cursor.getString(cursor.getColumnIndex("prec_fecpre")));
            stocks.recepcion.setProveedor(cursor.getString(cursor.getColumnIndex("prec_prov")));
        } else {
            // No pending receipt: every field gets an empty value, and the supplier becomes the
            // literal "" that the check below compares against.
            stocks.recepcion.setCantidad(0.0);
            stocks.recepcion.setFechaPedido("");
            stocks.recepcion.setFechaPrevista("");
            stocks.recepcion.setPlazoEntrega("");
            stocks.recepcion.setProveedor("");
        }

        cursor.close();
        cursor = null;

        // Looks up the supplier by UPPER(pro_clave) against the supplier text as read, and takes
        // its pro_coment as plazo_entrega, or an empty string when no supplier row matches.
        if (stocks.recepcion.proveedor != "") {
            db.beginTransaction();
            try {
                consulta = "SELECT * FROM proveedores WHERE UPPER(pro_clave)='" + stocks.recepcion.proveedor + "'";
                cursor = db.rawQuery(consulta, new String[]{});

            } catch (Exception e) {
                Log.e("Obtener Stocks. cod.", e.getMessage());
            } finally {
                db.endTransaction();
            }

            if (cursor != null && cursor.moveToFirst()) {
                stocks.recepcion.setPlazoEntrega(cursor.getString(cursor.getColumnIndex("pro_coment")));
            } else {
                stocks.recepcion.setPlazoEntrega("");
            }
        }

        cursor = null;

        // Segundo: PDTE_SERVIR
        db.beginTransaction();
        try {
            consulta = "SELECT * FROM pdte_servir WHERE UPPER(pser_numcod)='" + clave + "'";
            cursor = db.rawQuery(consulta, new String[]{});

        } catch (Exception e) {
            Log.e("Obtener Stocks. cod.", e.getMessage());
        } finally {
            db.endTransaction();
        }

        if (cursor != null && cursor.moveToFirst()) {
            stocks.servir.setCantidad(cursor.getDouble(cursor.getColumnIndex("pser_cantidad")));
        } else {
            stocks.servir.setCantidad(0.0);
        }

        cursor.close();
        cursor = null;

        // Tercero: Codigos
        db.beginTransaction();
        try {
            consulta = "SELECT * FROM codigos WHERE UPPER(cod_numcod)='" + clave + "'";
            cursor = db.rawQuery(consulta, new String[]{});

        } catch (Exception e) {
            Log.e("Obtener Stocks. cod.", e.getMessage());
        } finally {
            db.endTransaction();
        }

        if (cursor != null && cursor.moveToFirst()) {
            stocks.existencias = cursor.getDouble(cursor.getColumnIndex("existencia"));
        } else {
            stocks.existencias = 0.0;
        }

        cursor.close();
        return stocks;
    }

    /**
     * Lists the product's quotes in three fixed tariff keys, with unit rows tagged 'U' and box
     * rows tagged 'C'. ORDER BY tipo DESC puts the 'U' rows first, each group ordered by
     * tar_clave. Returns null only if building the cursor threw.
     */
    public Cursor obtener_tarifas_codigo(long codigo) {
        Cursor cursor = null;
        String consulta;

        db.beginTransaction();
        try {
            consulta = "SELECT 0 as _id, tar_clave, cot_precio, cot_observ, 'U' as tipo FROM cotizaciones JOIN tarifas ON tar_subclave=cot_clave ";
            consulta += "WHERE cot_numcod=" + codigo + " AND tar_clave IN ('1   ','11  ','12  ') and cot_cajas=0";
            consulta += " UNION ";
            consulta += "SELECT 0 as _id, tar_clave, cot_precio, cot_observ, 'C' as tipo FROM cotizaciones JOIN tarifas ON tar_subclave=cot_clave ";
            consulta += "WHERE cot_numcod=" + codigo + " AND tar_clave IN ('1   ','11  ','12  ') and cot_cajas=1";
            consulta += " ORDER BY tipo DESC,tar_clave";

            cursor = db.rawQuery(consulta, new String[]{});

        } catch (Exception e) {
            Log.e("Obtener Tarif. cod.", e.getMessage());
        } finally {
            db.endTransaction();
        }

        return cursor;
    }

    /**
     * Returns [cli_numtar, cli_tarofe, cli_tarof2]; buscar_precio_codigo uses element 0 as the
     * base tariff, 1 as the first offer and 2 as the second. All three stay null when the entity
     * is not found.
     */
    public String[] obtener_tarifas_cliente(long entidad) {
        // Tarifa del cliente y sus dos tarifas de oferta
        Cursor cursor = this.db.query("clientes",
                new String[]{"cli_numtar", "cli_tarofe", "cli_tarof2"},
                "ent_subclave=" + entidad,
                null, null, null, null);


        String[] resultado = new String[3];

        if (cursor != null && cursor.moveToFirst()) {
            resultado[0] = cursor.getString(cursor.getColumnIndex("cli_numtar"));
            resultado[1] = cursor.getString(cursor.getColumnIndex("cli_tarofe"));
            resultado[2] = cursor.getString(cursor.getColumnIndex("cli_tarof2"));
        }

        cursor.close();
        return resultado;
    }

    /**
     * cod_numtiv of the product, the key looked up in tipos_iva; empty when not found or on error.
     */
    public String obtener_tipo_iva_codigo(long subclave) {
        String query = "SELECT cod_numtiv FROM codigos WHERE cod_subclave = " + subclave;
        String tipo_iva = "";

        try {

            Cursor cursor = this.db.rawQuery(query, new String[]{});

            if (cursor != null && cursor.moveToFirst()) {
                tipo_iva = cursor.getString(cursor.getColumnIndex("cod_numtiv"));
                cursor.close();
            }

        } catch (Exception e) {
            Log.e("Obtener tipo iva codigo", e.getMessage());
        }

        return tipo_iva;
    }

    /**
     * Units per box, defaulting to 1 when the product is missing or the stored value does not
     * parse; a stored 0 is returned as 0.
     */
    public int obtener_unidades_caja(long subclave) {
        String query = "SELECT cod_unicaj FROM codigos WHERE cod_subclave = " + subclave;
        int unicaj = 1;

        try {

            Cursor cursor = this.db.rawQuery(query, new String[]{});

            if (cursor != null && cursor.moveToFirst()) {
                unicaj = Integer.parseInt(cursor.getString(cursor.getColumnIndex("cod_unicaj")));
                cursor.close();
            }

        } catch (Exception e) {
            Log.e("Obtener unidades caja", e.getMessage());
        }

        return unicaj;
    }

    /**
     * cod_peso of the product as a float, 1 by default; obtener_total_pedido also replaces a
     * returned 0 with 1.
     */
    public float obtener_peso_unitario(long subclave) {
        String query = "SELECT cod_peso FROM codigos WHERE cod_subclave = " + subclave;
        float peso = 1;

        try {

            Cursor cursor = this.db.rawQuery(query, new String[]{});

            if (cursor != null && cursor.moveToFirst()) {
                peso = Float.parseFloat(cursor.getString(cursor.getColumnIndex("cod_peso")));
                cursor.close();
            }

        } catch (Exception e) {
            Log.e("Obtener peso unitario", e.getMessage());
        }

        return peso;
    }

    /**
     * True when the entity has at least one order line.
     */
    public boolean tiene_lineas_pendientes(long clave) {

        boolean existe = true;

        Cursor cursor = this.db.query("pedidos",
                null,
                "ped_nument=" + clave,
                null, null, null, null);

        if (cursor == null || cursor.getCount() <= 0) {
            existe = false;
        }

        return existe;
    }

    /**
     * True when the entity has a header in cabecera.
     */
    public boolean tiene_pedidos_pendientes(long clave) {

        boolean existe = true;

        Cursor cursor = this.db.query("cabecera",
                null,
                "cab_nument=" + clave,
                null, null, null, null);

        if (cursor == null || cursor.getCount() <= 0) {
            existe = false;
        }

        return existe;
    }

    /**
     * Runs the same UNION as obtener_codigos_cliente, except that history rows need a non-zero
     * previous box or unit count, and reports whether any row comes back. The column list is
     * shorter, with no muestra or tariff columns, which does not matter because only the count is
     * used.
     */
    public boolean tiene_codigos_pendientes(long cliente) {
        String query = "SELECT cod_numcod, UPPER(cod_nomcod) as cod_nomcod, cod_unicaj, ult_preu-ult_preu AS cajasA , ult_preu-ult_preu AS unidadesA, ult_preu-ult_preu AS cajasB , ult_preu-ult_preu AS unidadesB,";
        query += "ult_preu-ult_preu AS cajasAB , ult_preu-ult_preu AS unidadesAB, 0 AS cajasSC, 0 AS unidadesSC, '' as coment,";
        query += "cod_precio AS precio, 0.0 as precio_caja, 0 AS caract, ult_preu, ult_fecha, ult_acum, cod_subclave-cod_subclave AS numlin, ult_numcod, ult_preu-ult_preu AS descuentoA,";
        query += " ult_preu-ult_preu AS descuentoB, ult_cajas, ult_unidades, quant_acum_any, 0 AS demanat, '' AS promocio, cod_subclave, cod_tipuni, cod_subclave as _id FROM UltimasCompras ";
        query += "INNER JOIN Codigos ON cod_subclave=ult_numcod WHERE (ult_cajas!=0 OR ult_unidades!=0) AND ult_nument = " + cliente;
        query += " AND ult_numcod NOT IN (SELECT ped_numcod FROM pedidos WHERE ped_nument = " + cliente + ") ";

        query += "UNION SELECT cod_numcod,UPPER(cod_nomcod) as cod_nomcod,cod_unicaj,ped_cajaA AS cajasA, ped_uniA AS unidadesA, ped_cajaB AS cajasB , ped_uniB AS unidadesB,";
        query += "ped_cajaAB AS cajasAB , ped_uniAB AS unidadesAB, ped_cajasc AS cajasSC, ped_unisc AS unidadesSC,";
        query += "ped_coment AS coment, ped_precio AS precio, ped_precio as precio_caja, ped_carac AS caract,";
        query += "ult_preu, strftime('%d-%m-%Y', ult_fecha) as ult_fecha, ult_acum, ped_numlin AS numlin, ped_numcod AS ult_numcod, ped_dtoa AS descuentoA,";
        query += "ped_dtob AS descuentoB, ult_cajas, ult_unidades , quant_acum_any, 0 AS demanat, '' AS promocio, cod_subclave, cod_tipuni, cod_subclave as _id FROM pedidos INNER JOIN Codigos ON cod_subclave=ped_numcod LEFT JOIN UltimasCompras ON ped_nument=ult_nument AND ped_numcod=ult_numcod";
        query += " WHERE ped_nument = " + cliente;

        Cursor cursor = db.rawQuery(query, new String[]{});

        boolean existe = (cursor.getCount() > 0);

        cursor.close();

        return existe;


    }

    /**
     * Rebuilds codigos_temp from the rows of datos for the client entity subclave, and returns it
     * ordered by cod_numcod, or null when empty. Each row's price comes from buscar_precio_codigo,
     * overridden by the price on a matching order line, and rows whose resolved unit price is 0
     * are left out. datos must expose every column read below; the column list of
     * obtener_codigos_cliente provides all of them.
     */
    public Cursor temp_codigos(Cursor datos, long subclave) {
        boolean resultado = false;

        // resultado records whether datos has a first row; the loop below uses it to process that
        // row before advancing.
        resultado = datos != null && datos.moveToFirst();

        do {


            String[] tarifa;
            tarifa = obtener_tarifas_cliente(subclave);

            // Dropping the table also drops its index, so the CREATE INDEX below does not collide
            // with the index from a previous call.
            db.execSQL("DROP TABLE IF EXISTS codigos_temp");
            try {
                db.rawQuery("DELETE FROM codigos_temp", new String[]{});
            } catch (Exception e) {
                Log.d("Error", e.getMessage());
            }

            // WHERE 1=2 copies only the column layout of UltimasCompras joined to codigos, so the
            // table starts empty.
            db.execSQL("CREATE TABLE IF NOT EXISTS codigos_temp AS " +
                    "SELECT cod_numcod, cod_nomcod, cod_unicaj, 0 AS cajasA , 0 AS unidadesA, 0 AS cajasB , 0 AS unidadesB," +
                    "0 AS cajasAB , 0 AS unidadesAB, 0 AS cajasSC, 0 AS unidadesSC, 0 as muestra, " +
                    " '' as coment, cod_precio, cod_precio AS precio, 0.00 as precio_caja, '   ' as tarifa_u, '   ' as tarifa_c, 0 AS caract, ult_preu, ult_fecha, ult_acum, " +
                    "0 AS numlin, ult_numcod, 0 AS descuentoA, 0 AS descuentoB, ult_cajas, ult_unidades, " +
                    "quant_acum_any, 0 AS demanat, '' AS promocio, cod_subclave, cod_tipuni, cod_subclave as _id FROM UltimasCompras " +
                    "INNER JOIN Codigos ON cod_subclave=ult_numcod WHERE 1=2");

            // Index on cod_numcod, the column the final query orders by and buscar_linea_pedido
            // compares.
            db.execSQL("CREATE INDEX codigo ON codigos_temp (cod_numcod ASC)");

            ContentValues fila = new ContentValues();
            // On the first pass resultado is true, so the row already selected by moveToFirst is
            // processed without moving. It is then set false, so every later pass advances with
            // moveToNext, and the outer do-while runs once. An empty datos reaches moveToNext,
            // which returns false and ends the loop.
            while (resultado ? true : datos.moveToNext()) {
                resultado = false;
                long cod_subclave = datos.getLong(datos.getColumnIndex("cod_subclave"));

                CodigoPrecio codigo = new CodigoPrecio();
                codigo = buscar_precio_codigo(cod_subclave, subclave);


                int cajasA = datos.getInt(datos.getColumnIndex("cajasA"));
                int cajasB = datos.getInt(datos.getColumnIndex("cajasB"));
                int cajasAB = datos.getInt(datos.getColumnIndex("cajasAB"));
                int cajasSC = datos.getInt(datos.getColumnIndex("cajasSC"));

                // Línea de cajas si tiene algún valor de caja.
                boolean caja = (cajasA != 0 || cajasB != 0 || cajasAB != 0 || cajasSC != 0);

                // A zero unit price means no tariff quoted the product, and the row is not copied
                // into codigos_temp.
                if (codigo.unitario.rango.precio != 0) { // Fila con precio válido.
                    String ult_fecha = datos.getString(datos.getColumnIndex("ult_fecha"));

                    // Rows without history have no ult_fecha and get the current date from
                    // Funciones.obtener_fecha_actual.
                    if (ult_fecha == null) {
                        ult_fecha = Funciones.obtener_fecha_actual();
                    }

                    // Values with a dash at index 4 go through Funciones.formatea_fecha; values
                    // already formatted by strftime('%d-%m-%Y') have their first dash at index 2
                    // and are kept.
                    if (ult_fecha.substring(4, 5).contentEquals("-")) {
                        ult_fecha = Funciones.formatea_fecha(ult_fecha);
                    }


                    // Promotions are searched under the base tariff only, never the offer tariffs.
                    String promocion = buscar_promociones(cod_subclave, tarifa[0]);

                    // The fila object is reused across rows, but every key is put again for each
                    // inserted row, so no value leaks from the previous product.
                    fila.put("cod_numcod", datos.getString(datos.getColumnIndex("cod_numcod")));
                    fila.put("cod_nomcod", datos.getString(datos.getColumnIndex("cod_nomcod")));
                    fila.put("cod_unicaj", datos.getInt(datos.getColumnIndex("cod_unicaj")));

                    // When the client already has an order line of the same kind, that line's
                    // price fills all three price columns, replacing the tariff price.
                    if (existe_codigo_en_pedido(subclave, cod_subclave, caja)) {
                        double precio_pedido = buscar_precio_pedidos(cod_subclave, subclave, caja);
                        fila.put("cod_precio", precio_pedido);
                        fila.put("precio", precio_pedido);
                        fila.put("precio_caja", precio_pedido);
                    } else {
                        // Otherwise cod_precio and precio take the resolved unit price, and
                        // precio_caja takes the box price.
                        fila.put("cod_precio", codigo.unitario.rango.precio);
                        fila.put("precio", codigo.unitario.rango.precio);
                        fila.put("precio_caja", codigo.caja.rango.precio);

                    }

                    fila.put("tarifa_u", codigo.unitario.rango.tarifa);
                    fila.put("tarifa_c", codigo.caja.rango.tarifa);
                    fila.put("cajasA", datos.getInt(datos.getColumnIndex("cajasA")));
                    fila.put("unidadesA", datos.getInt(datos.getColumnIndex("unidadesA")));
                    fila.put("cajasB", datos.getInt(datos.getColumnIndex("cajasB")));
                    fila.put("unidadesB", datos.getInt(datos.getColumnIndex("unidadesB")));
                    fila.put("cajasAB", datos.getInt(datos.getColumnIndex("cajasAB")));
                    fila.put("unidadesAB", datos.getInt(datos.getColumnIndex("unidadesAB")));
                    fila.put("cajasSC", datos.getInt(datos.getColumnIndex("cajasSC")));
                    fila.put("unidadesSC", datos.getInt(datos.getColumnIndex("unidadesSC")));
                    fila.put("ult_cajas", datos.getFloat(datos.getColumnIndex("ult_cajas")));
                    fila.put("ult_unidades", datos.getFloat(datos.getColumnIndex("ult_unidades")));
                    fila.put("coment", datos.getString(datos.getColumnIndex("coment")));
                    fila.put("caract", datos.getString(datos.getColumnIndex("caract")));
                    fila.put("ult_preu", datos.getString(datos.getColumnIndex("ult_preu")));
                    fila.put("ult_fecha", ult_fecha);
                    fila.put("ult_acum", datos.getString(datos.getColumnIndex("ult_acum")));
                    fila.put("numlin", datos.getString(datos.getColumnIndex("numlin")));
                    fila.put("ult_numcod", datos.getString(datos.getColumnIndex("ult_numcod")));
                    fila.put("descuentoA", datos.getInt(datos.getColumnIndex("descuentoA")));
                    fila.put("descuentoB", datos.getInt(datos.getColumnIndex("descuentoB")));
                    fila.put("quant_acum_any", datos.getInt(datos.getColumnIndex("quant_acum_any")));
                    fila.put("demanat", datos.getInt(datos.getColumnIndex("demanat")));
                    fila.put("promocio", promocion);
                    fila.put("cod_subclave", datos.getLong(datos.getColumnIndex("cod_subclave")));
                    fila.put("_id", datos.getLong(datos.getColumnIndex("_id")));
                    fila.put("cod_tipuni", datos.getString(datos.getColumnIndex("cod_tipuni")));
                    fila.put("muestra", datos.getInt(datos.getColumnIndex("muestra")));
                    db.insert("codigos_temp", "", fila);
                }
            }
        } while (resultado);

        // The rebuilt table is returned in code order, the same order the positions from
        // buscar_linea_pedido refer to.
        datos = db.rawQuery("SELECT * FROM codigos_temp ORDER BY cod_numcod", new String[]{});

        resultado = datos != null && datos.moveToFirst();

        if (!resultado)
            datos = null;

        return datos;

    }

    /**
     * Row count of codigos_temp; the surrounding transaction ends without success but wraps only a
     * read.
     */
    public int codigos_temp_num() {

        Cursor cursor = null;

        db.beginTransaction();
        try {
            cursor = db.query("codigos_temp", null, null, null, null, null, null);

        } catch (Exception e) {
            Log.e("Obtener Stocks. cod.", e.getMessage());
        } finally {
            db.endTransaction();
        }

        int fila = 0;
        if (cursor != null) {
            fila = cursor.getCount();
        }

        cursor.close();
        return fila;
    }

    /**
     * True when cod_tipuni is "K" in either case; obtener_total_pedido then multiplies quantities
     * by the product's weight.
     */
    public boolean unidad_es_peso(long subclave) {
        String query = "SELECT cod_tipuni FROM codigos WHERE cod_subclave = " + subclave;
        boolean peso = false;

        try {

            Cursor cursor = this.db.rawQuery(query, new String[]{});

            if (cursor != null && cursor.moveToFirst()) {
                peso = cursor.getString(cursor.getColumnIndex("cod_tipuni")).toUpperCase().contentEquals("K") ? true : false;
                cursor.close();
            }

        } catch (Exception e) {
            Log.e("Obtener tipo unidad", e.getMessage());
        }

        return peso;
    }

    /**
     * Thin pass-through: the where text is used as is, with no arguments, and the number of rows
     * changed is returned.
     */
    public int update(String tabla, ContentValues campos, String where) {
        return db.update(tabla, campos, where, null);
    }

    /**
     * Thin pass-through to insert, returning the new rowid, or -1 on failure.
     */
    public long inserta(String tabla, ContentValues campos) {
        return db.insert(tabla, "", campos);
    }

    /**
     * Reopens the database, writes one column on every config row (there is no WHERE clause), and
     * closes it again; true when any row changed. campo must be an existing column of config.
     */
    public boolean actualiza_configuracion(String campo, String texto) {
        boolean resultado = false;

        // Intenta abrir BBDD.
        boolean resultado_acceso = abrir_db();

        if (resultado_acceso) {
            ContentValues campos = new ContentValues();
            campos.put(campo, texto);
            if (db.update("config",
                    campos,
                    null,
                    null) != 0) {
                resultado = true;
            }
        }

        close();
        return resultado;


    }

    /**
     * Reopens the database, writes all ten settings to every config row, and closes it; true when
     * any row changed. The Boolean is stored as 1 or 0, which obtener_datos_red reads back with
     * getInt.
     */
    public boolean actualiza_configuracion(String usuario,
                                           String password,
                                           String ruta_servidor,
                                           Boolean solicitar_universal,
                                           String ip_interna,
                                           String ip_externa,
                                           String ruta_con_alergenos,
                                           String clientes_contado,
                                           String canales_contado,
                                           String numero_serie) {

        boolean resultado = false;

        // Intenta abrir BBDD.
        boolean resultado_acceso = abrir_db();

        if (resultado_acceso) {
            ContentValues campos = new ContentValues();
            campos.put("usuario", usuario);
            campos.put("password", password);
            campos.put("ruta_servidor", ruta_servidor);
            campos.put("solicitar_universal", solicitar_universal);
            campos.put("ip_interna", ip_interna);
            campos.put("ip_externa", ip_externa);
            campos.put("ruta_servidor_alergenos", ruta_con_alergenos);
            campos.put("clientes_contado", clientes_contado);
            campos.put("canales_contado", canales_contado);
            campos.put("numero_serie", numero_serie);

            if (db.update("config",
                    campos,
                    null,
                    null) != 0) {
                resultado = true;
            }
        }

        close();
        return resultado;
    }

    /**
     * Updates the note identified by entity, subclave and number with campos; true when a row
     * changed. Notes created by crear_nota have subclave 0.
     */
    public boolean actualizar_nota(long clave, long subclave, int numero_texto, ContentValues campos) {
        boolean resultado = false;
        int filas_afectadas = 0;
        String where = "nen_clave=" + String.valueOf(clave) + " AND ";
        where += "nen_subclave=" + String.valueOf(subclave) + " AND ";
        where += "nen_numtab=" + String.valueOf(numero_texto);

        filas_afectadas = this.db.update(
                "notas",
                campos,
                where,
                null);

        if (filas_afectadas != 0) {
            resultado = true;
        }

        return resultado;
    }

    /**
     * Updates the usuarios row with this rowid; true when such a row existed.
     */
    public boolean actualizar_usuario(long id, ContentValues campos) {
        boolean resultado = false;
        int filas_afectadas = 0;
        String where = "rowid=" + String.valueOf(id);

        filas_afectadas = this.db.update(
                "usuarios",
                campos,
                where,
                null);

        if (filas_afectadas != 0) {
            resultado = true;
        }

        return resultado;
    }

    /**
     * Opens or creates the database file and ensures the config table exists. It then adds the
     * columns that narrower tables lack, seeds a first row when the table is empty, and closes the
     * connection. Returns false when a SQL error occurs.
     */
    public boolean crear_tabla_opciones() {

        String tabla_creada = "CREATE TABLE IF NOT EXISTS config (";
        tabla_creada += "usuario text not null default '', ";
        tabla_creada += "password text not null default '', ";
        tabla_creada += "ruta_servidor text not null default '', ";
        tabla_creada += "ip_web_lan text not null default '', ";
        tabla_creada += "ip_web_wan text not null default '', ";
        tabla_creada += "puerto_web text not null default '', ";
        tabla_creada += "solicitar_universal boolean not null default 0, "; // Integer 0 = False, 1 = True
        tabla_creada += "ip_externa text not null default '', ";
        tabla_creada += "ip_interna text not null default '', ";
        tabla_creada += "ruta_servidor_alergenos text not null default ''";
        tabla_creada += ")";

        boolean resultado = true;
        String ruta_completa = this.path + nombre_db;

        try {
            db = SQLiteDatabase.openOrCreateDatabase(ruta_completa, null);
            db.execSQL(tabla_creada);


            // Añade las columnas que falten según el número de columnas existentes.
            Cursor c = db.query("config", null, null, null, null, null, null);
            // The cursor was prepared before any ALTER TABLE, so getColumnCount keeps the original
            // count for every test, and a narrow table receives each later column in turn.
            // Example: a table just created with the ten columns above skips the first two tests
            // and gains clientes_contado, canales_contado and numero_serie, ending with 13
            // columns. A 9-column table first gains ruta_servidor_alergenos, then the same three.
            if (c.getColumnCount() <= 7) {
                db.execSQL("ALTER TABLE config ADD ip_externa text not null default ''");
                db.execSQL("ALTER TABLE config ADD ip_interna text not null default ''");

                ContentValues campos = new ContentValues();
                campos.put("ip_externa", "203.0.113.10:8083");
                campos.put("ip_interna", "192.168.0.100:8083");
                // Defaults are written to every existing row, since the newly added columns start
                // empty.
                db.update("config", campos, null, null);
            }

            if (c.getColumnCount() <= 9) {
                db.execSQL("ALTER TABLE config ADD ruta_servidor_alergenos text not null default ''");

                ContentValues campos = new ContentValues();
                campos.put("ruta_servidor_alergenos", "smb://192.168.0.100/alergenos/");
                db.update("config", campos, null, null);
            }

            if (c.getColumnCount() <= 10) {
                db.execSQL("ALTER TABLE config ADD clientes_contado text not null default ''");
                ContentValues campos = new ContentValues();
                campos.put("clientes_contado", "");
                db.update("config", campos, null, null);
            }

            if (c.getColumnCount() <= 11) {
                db.execSQL("ALTER TABLE config ADD canales_contado text not null default ''");
                ContentValues campos = new ContentValues();
                campos.put("canales_contado", "");
                db.update("config", campos, null, null);
            }

            if (c.getColumnCount() <= 12) {
                db.execSQL("ALTER TABLE config ADD numero_serie text not null default ''");
                ContentValues campos = new ContentValues();
                campos.put("numero_serie", "");
                db.update("config", campos, null, null);
            }

            // An empty table gets one row of default settings. The other config methods read or
            // update this single row, as none of them use a WHERE clause.
            if (c.getCount() == 0) { // Primera vez que se abre la instancia.
                ContentValues valores = new ContentValues();
                valores.put("usuario", "tablet");
                valores.put("password", "PASSWORD_PLACEHOLDER");
                valores.put("ruta_servidor", "smb://192.168.0.100/FOTOS/");
                valores.put("solicitar_universal", false);
                valores.put("ip_externa", "203.0.113.10:8083");
                valores.put("ip_interna", "192.168.0.100:8083");
                valores.put("ruta_servidor_alergenos", "smb://192.168.0.100/alergenos/");
                valores.put("clientes_contado", "");
                valores.put("canales_contado", "");
                valores.put("numero_serie", "");

                long res = db.insert("config", null, valores);
                if (res == -1) {
                    res = 0;
                } else if (res < -1) {
                    res = -1;
                } else {
                    res = 1;
                }
            }
            c.close();

        } catch (SQLException sqle) {
            Log.e("Crear/Abrir bb dd opc.", sqle.getMessage());
            resultado = false;
        }
        // The connection is closed, but db still holds the closed object, so callers must run
        // abrir_db before any query.
        db.close();

        return resultado;
    }

    /**
     * Opens or creates the database file, ensures a usuarios table with a single password column,
     * inserts one default row when the table is empty, and closes the connection; false on a SQL
     * error.
     */
    public boolean comprobar_bd_usuarios() {

        boolean resultado = true;

        // Si no existe la tabla se crea nueva.
        String ruta_completa = this.path + nombre_db;
        db = SQLiteDatabase.openOrCreateDatabase(ruta_completa, null);

        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS usuarios (password text not null)");

            Cursor c = db.query("usuarios", null, null, null, null, null, null);
            if (c.getCount() == 0) { // Primera vez que se abre la instancia.
                ContentValues valores = new ContentValues();
                valores.put("password", "0000");
                long res = db.insert("usuarios", null, valores);
                if (res == -1) {
                    res = 0;
                } else if (res < -1) {
                    res = -1;
                } else {
                    res = 1;
                }
            }
            c.close();

        } catch (SQLException sqle) {
            Log.e("Crear/Abrir bbdd usu.", sqle.getMessage());
            resultado = false;
        }

        db.close();

        return resultado;
    }

    /**
     * True when any usuarios row holds exactly this password, which is bound as an argument. Needs
     * db to be open.
     */
    public boolean comprobar_usuario(String password) {
        // Comprueba si la contraseña existe en la tabla de usuarios.
        boolean resultado = false;
        String query = "SELECT * FROM usuarios WHERE password=?";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(password)});

        if (c.getCount() > 0) {
            resultado = true;
        }
        c.close();

        return resultado;
    }

    /**
     * Writes password_nueva to every usuarios row, with no WHERE clause; true when any row
     * changed.
     */
    public boolean cambiar_password(String password_actual, String password_nueva) {
        boolean resultado = false;

        ContentValues campo = new ContentValues();
        campo.put("password", password_nueva);
        if (db.update("usuarios", campo, null, null) != 0) {
            resultado = true;
        }

        return resultado;

    }

    /**
     * Returns the first config row as ten strings in a fixed order: usuario, password,
     * ruta_servidor, solicitar_universal as "0" or "1", ip_externa, ip_interna,
     * ruta_servidor_alergenos, clientes_contado, canales_contado, numero_serie. NULL values become
     * empty strings, but with no row all ten entries stay null. Needs db open and the columns
     * added by crear_tabla_opciones.
     */
    public String[] obtener_datos_red() {
        String[] salida = new String[10];

        Cursor c = db.query("config", null, null, null, null, null, null);

        if (c != null && c.moveToFirst()) {
            salida[0] = c.getString(c.getColumnIndex("usuario"));
            salida[1] = c.getString(c.getColumnIndex("password"));
            salida[2] = c.getString(c.getColumnIndex("ruta_servidor"));
            salida[3] = String.valueOf(c.getInt(c.getColumnIndex("solicitar_universal")));
            salida[4] = c.getString(c.getColumnIndex("ip_externa"));
            salida[5] = c.getString(c.getColumnIndex("ip_interna"));
            salida[6] = c.getString(c.getColumnIndex("ruta_servidor_alergenos"));
            salida[7] = c.getString(c.getColumnIndex("clientes_contado"));
            salida[8] = c.getString(c.getColumnIndex("canales_contado"));
            salida[9] = c.getString(c.getColumnIndex("numero_serie"));

            for (int i = 0; i < 10; i++) {
                if (salida[i] == null) {
                    salida[i] = "";
                }
            }
        }
        c.close();
        return salida;
    }

    /**
     * Returns clientes_contado and canales_contado from the first row of opciones_contado. Both
     * entries are set to empty strings first, so they are never null even when the table is
     * missing and the SQLException is caught and logged. Reopens the database and, when the read
     * succeeds, closes it again.
     */
    public String[] obtener_opciones_contado_iniciales() {
        String[] salida = new String[2]; //2 columnas de la tabla

        for (int k = 0; k < 2; k++) {
            if (salida[k] == null) {
                salida[k] = "";
            }
        }

        try {

            if (abrir_db()) {
                Cursor c = db.query("opciones_contado", null, null, null, null, null, null);

                if (c != null && c.moveToFirst()) {

                    salida[0] = c.getString(c.getColumnIndex("clientes_contado"));
                    salida[1] = c.getString(c.getColumnIndex("canales_contado"));

                    for (int i = 0; i < 2; i++) {
                        if (salida[i] == null) {
                            salida[i] = "";
                        }
                    }
                }
                c.close();
            }

            close();

        } catch (SQLException e) {
            Log.e("Opciones contado", "No existe la tabla. " + e.getMessage());
        }

        return salida;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
