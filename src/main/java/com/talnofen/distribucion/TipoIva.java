/*
 * Mutable record of clave, nombre, iva and recargo, starting empty and zero.
 */
package com.talnofen.distribucion;

class TipoIva {

	public String clave;
	public String nombre;

	public double iva;
	public double recargo;

	public TipoIva() {
		clave = "";
		nombre = "";

		iva = 0;
		recargo = 0;
	}

}
