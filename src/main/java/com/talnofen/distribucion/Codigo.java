/*
 * Plain mutable record for a product code: strings start empty, numbers start at zero, tipo_unidad
 * starts at "K" and tipo_iva starts as null.
 */
package com.talnofen.distribucion;

class Codigo {

    public TipoIva tipo_iva;
    public String clave = "";
    public String nombre = "";
    public String caracteristicas = "";
    public int unidades_caja = 0;
    public String tipo_unidad = "K";
    public long subclave = 0;
    public String foto = "";
    public double peso = 0;
    public double existencia = 0;

}
