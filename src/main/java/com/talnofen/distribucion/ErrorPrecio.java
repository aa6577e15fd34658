/*
 * Holds one price check for a reference: a maximum and minimum price, the current and last
 * purchase prices, and their percentage gap in diferencia. BorrarDatos returns every field to its
 * starting value.
 */
package com.talnofen.distribucion;

class ErrorPrecio {

    public String referencia = "";
    public long subclave = 0;
    public double precio_maximo = 0;
    public double precio_minimo = 0;
    public double precio= 0;
    public double precio_ultima_compra = 0;
    public double diferencia = 0;
    public boolean activo = false;

    public void BorrarDatos(){
        subclave = 0;
        precio_minimo = 0;
        precio_maximo = 0;
        precio = 0;
        precio_ultima_compra = 0;
        diferencia = 0;
        activo = false;
        referencia ="";
    }

    public void CalcularPorcentaje() {
        // With either price at zero, diferencia is left unchanged. A last purchase of 12 against a
        // price of 10 gives (1 - 1.2) * 100 = -20, which stays negative. A price of 12 against 10
        // also gives -20, which Math.abs turns into 20.
        if ((precio_ultima_compra != 0) && (precio != 0)) {
            if (precio_ultima_compra > precio) {
                diferencia = (1 - (precio_ultima_compra / precio)) * 100;
            }
            else {
                diferencia = (1 - (precio / precio_ultima_compra)) * 100;
                diferencia = Math.abs(diferencia);
            }
        }
    }
}
