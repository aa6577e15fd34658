/*
 * Builds one XML string from header rows and line rows read through Gestor_DB, all inside the
 * constructor, and keeps it for getXMLDestino. An AGENTE element comes first. Then, when the
 * header cursor is not null, a CABECERA block follows, and inside that same branch a LINEAS block
 * built from the line cursor. Each block wraps a NewDataSet that holds an inline xs:schema
 * describing its row type, followed by one element per cursor row. Because the work happens during
 * construction and any failure is rethrown, a caller either gets an object with the finished
 * string or gets an exception.
 */
package com.talnofen.distribucion;

import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class ObtenerXmlPedidos {

	/**
	 * contexto is not read here. db supplies both cursors and the comments for each header, and
	 * agente becomes the text of AGENTE. Output order follows the order of calls on serializador
	 * exactly, so every startTag must be closed by its endTag in reverse order of opening.
	 */
	public ObtenerXmlPedidos(Context contexto, Gestor_DB db, String agente) {
		XmlSerializer serializador = Xml.newSerializer();
		// The serializer writes into an in-memory StringWriter, whose contents are copied to
		// XMLDestino only after endDocument.
		StringWriter writer = new StringWriter();
		try {
			serializador.setOutput(writer);
			// Emits the XML declaration with UTF-8 and standalone set to yes. The encoding is only
			// declared, since a StringWriter holds characters rather than bytes.
			serializador.startDocument("UTF-8", true);

			// agente
			serializador.startTag("", "AGENTE");
			// AGENTE sits at top level, as a sibling of CABECERA and LINEAS rather than their
			// parent.
			serializador.text(agente);
			serializador.endTag("", "AGENTE");

			// cabecera
			Cursor cursor = db.obtener_cabeceras_pedidos();
			// A null header cursor skips both CABECERA and LINEAS, because the line query is only
			// made inside this branch, and the document then holds just AGENTE.
			if (cursor != null) {
				serializador.startTag("", "CABECERA");
				serializador.startTag("", "NewDataSet");
				// Prefixes such as xs: and msdata: are passed as part of the name with an empty
				// namespace, so the serializer does no namespace handling of its own. The xmlns
				// declarations are written by hand as plain attributes and must stay on this
				// element for the prefixed names inside it to resolve.
				serializador.startTag("", "xs:schema");
				serializador.attribute("", "id", "NewDataSet");
				serializador.attribute("", "xmlns", "");
				serializador.attribute("", "xmlns:xs",
						"http://www.w3.org/2001/XMLSchema");
				serializador.attribute("", "xmlns:msdata",
						"urn:schemas-microsoft-com:xml-msdata");

				serializador.startTag("", "xs:element");
				serializador.attribute("", "name", "NewDataSet");
				serializador.attribute("", "msdata:IsDataSet", "true");
				// Marks NewDataSet as a dataset whose main table is cabecera.
				serializador.attribute("", "msdata:MainDataTable", "cabecera");
				serializador.attribute("", "msdata:UseCurrentLocale", "true");

				serializador.startTag("", "xs:complexType");

				serializador.startTag("", "xs:choice");
				// The choice allows any number of cabecera rows, including none, which matches a
				// header cursor with a count of zero.
				serializador.attribute("", "minOccurs", "0");
				serializador.attribute("", "maxOccurs", "unbounded");
				serializador.startTag("", "xs:element");
				serializador.attribute("", "name", "cabecera");

				serializador.startTag("", "xs:complexType");

				serializador.startTag("", "xs:sequence");

				// Each column is declared optional with minOccurs 0. The order of this xs:sequence
				// must match the order in which the row loop writes the child elements.
				serializador.startTag("", "xs:element");
				serializador.attribute("", "name", "cab_nument");
				serializador.attribute("", "type", "xs:int");
				serializador.attribute("", "minOccurs", "0");
				serializador.endTag("", "xs:element");

				serializador.startTag("", "xs:element");
				serializador.attribute("", "name", "cab_tipo");
				serializador.attribute("", "type", "xs:short");
				serializador.attribute("", "minOccurs", "0");
				serializador.endTag("", "xs:element");

				serializador.startTag("", "xs:element");
				serializador.attribute("", "name", "cab_fecha");
				serializador.attribute("", "type", "xs:dateTime");
				serializador.attribute("", "minOccurs", "0");
				serializador.endTag("", "xs:element");

				serializador.startTag("", "xs:element");
				serializador.attribute("", "name", "cab_comcar");
				serializador.attribute("", "type", "xs:string");
				serializador.attribute("", "minOccurs", "0");
				serializador.endTag("", "xs:element");

				serializador.startTag("", "xs:element");
				serializador.attribute("", "name", "cab_comfra");
				serializador.attribute("", "type", "xs:string");
				serializador.attribute("", "minOccurs", "0");
				serializador.endTag("", "xs:element");

				serializador.startTag("", "xs:element");
				serializador.attribute("", "name", "cab_urgent");
				serializador.attribute("", "type", "xs:boolean");
				serializador.attribute("", "minOccurs", "0");
				serializador.endTag("", "xs:element");

				serializador.startTag("", "xs:element");
				serializador.attribute("", "name", "cab_creacion");
				serializador.attribute("", "type", "xs:dateTime");
				serializador.attribute("", "minOccurs", "0");
				serializador.endTag("", "xs:element");
				serializador.endTag("", "xs:sequence");
				serializador.endTag("", "xs:complexType");
				serializador.endTag("", "xs:element");
				serializador.endTag("", "xs:choice");
				serializador.endTag("", "xs:complexType");
				serializador.endTag("", "xs:element");

				serializador.endTag("", "xs:schema");
				// Runs getCount times and reads the current row before calling moveToNext, so the
				// cursor must already sit on its first row when db returns it. For a count of 3
				// the loop reads rows 0, 1 and 2, then moves past the end.
				for (int i = 0; i < cursor.getCount(); i++) {
					serializador.startTag("", "cabecera");
					serializador.startTag("", "cab_nument");
					// cab_nument and cab_tipo are written as the cursor's text form, with no
					// default for null.
					serializador.text(cursor.getString(cursor
							.getColumnIndex("cab_nument")));
					serializador.endTag("", "cab_nument");
					serializador.startTag("", "cab_tipo");
					serializador.text(cursor.getString(cursor
							.getColumnIndex("cab_tipo")));
					serializador.endTag("", "cab_tipo");

					// A French short date reads day first. A string that does not parse throws
					// ParseException, which aborts the whole document as a RuntimeException.
					DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
							Locale.FRANCE);
					Date data = df
							.parse(cursor.getString(cursor
									.getColumnIndex("cab_fecha")));
					// The calendar only carries the parsed instant to Funciones.fecha_xml. Since
					// the parsed string has no time part, that instant is midnight of the day in
					// the default time zone.
					Calendar cal = Calendar.getInstance(Locale.FRANCE);
					cal.setTimeInMillis(data.getTime());

					// Written as xs:dateTime. For example, 05/03/24 is written as
					// 2024-03-05T00:00:00.
					serializador.startTag("", "cab_fecha");
					serializador.text(Funciones.fecha_xml(cal));
					serializador.endTag("", "cab_fecha");

					serializador.startTag("", "cab_comcar");
					// cab_comcar joins three parts: the header comment with an empty-string
					// fallback through Funciones.nvl, a newline, and the text that
					// db.obtener_comentarios_lineas returns for this header's cab_nument read as a
					// long. The newline is added even when either part is empty.
					serializador.text(Funciones.nvl(cursor.getString(cursor
							.getColumnIndex("cab_comcar")), "") 
							+"\n" 
							+ db.obtener_comentarios_lineas(cursor. getLong(cursor
									.getColumnIndex("cab_nument")) ));							
					serializador.endTag("", "cab_comcar");

					serializador.startTag("", "cab_comfra");
					// cab_comfra and cab_urgent go out exactly as stored, with no null default.
					serializador.text(cursor.getString(cursor
							.getColumnIndex("cab_comfra")));
					serializador.endTag("", "cab_comfra");
					serializador.startTag("", "cab_urgent");
					serializador.text(cursor.getString(cursor
							.getColumnIndex("cab_urgent")));
					serializador.endTag("", "cab_urgent");

					// cab_creacion carries date and time, a French short date plus medium time.
					// For example, 05/03/24 14:07:09 is written as 2024-03-05T14:07:09.
					DateFormat df2 = DateFormat.getDateTimeInstance(
							DateFormat.SHORT, DateFormat.MEDIUM, Locale.FRANCE);
					// This format needs both a date and a time, so a cab_creacion string holding
					// only a date fails to parse and aborts the export.
					Date data2 = df2.parse(cursor.getString(cursor
							.getColumnIndex("cab_creacion")));
					Calendar cal2 = Calendar.getInstance(Locale.FRANCE);
					cal2.setTimeInMillis(data2.getTime());

					serializador.startTag("", "cab_creacion");
					serializador.text(Funciones.fecha_xml(cal2));
					serializador.endTag("", "cab_creacion");
					
					serializador.endTag("", "cabecera");
					// Advancing at the end of the body keeps every read on the current row; moving
					// first would skip row 0.
					cursor.moveToNext();
				} // fin del for que recorre cabeceras
				serializador.endTag("", "NewDataSet");
				serializador.endTag("", "CABECERA");
				// The header cursor is closed only after both wrappers are ended, and before the
				// line query opens a second cursor.
				cursor.close();

				// linea
				Cursor cursor2 = db.obtener_lineas_pedidos();
				if (cursor2 != null) {
					serializador.startTag("", "LINEAS");
					serializador.startTag("", "NewDataSet");

					serializador.startTag("", "xs:schema");
					serializador.attribute("", "id", "NewDataSet");
					serializador.attribute("", "xmlns", "");
					serializador.attribute("", "xmlns:xs",
							"http://www.w3.org/2001/XMLSchema");
					serializador.attribute("", "xmlns:msdata",
							"urn:schemas-microsoft-com:xml-msdata");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "NewDataSet");
					serializador.attribute("", "msdata:IsDataSet", "true");
					serializador.attribute("", "msdata:MainDataTable",
							"cabecera");
					serializador.attribute("", "msdata:UseCurrentLocale",
							"true");

					serializador.startTag("", "xs:complexType");

					serializador.startTag("", "xs:choice");
					serializador.attribute("", "minOccurs", "0");
					serializador.attribute("", "maxOccurs", "unbounded");
					serializador.startTag("", "xs:element");
					// Rows in this block are named pedidos, and the loop below writes its row
					// elements under that same name to match this declaration.
					serializador.attribute("", "name", "pedidos");

					serializador.startTag("", "xs:complexType");

					serializador.startTag("", "xs:sequence");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_nument");
					serializador.attribute("", "type", "xs:int");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_numcod");
					serializador.attribute("", "type", "xs:int");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_cajaA");
					serializador.attribute("", "type", "xs:decimal");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_uniA");
					serializador.attribute("", "type", "xs:decimal");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_cajaB");
					serializador.attribute("", "type", "xs:decimal");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_uniB");
					serializador.attribute("", "type", "xs:decimal");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_cajaAB");
					serializador.attribute("", "type", "xs:decimal");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_uniAB");
					serializador.attribute("", "type", "xs:decimal");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_precio");
					serializador.attribute("", "type", "xs:decimal");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_carac");
					serializador.attribute("", "type", "xs:unsignedByte");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_cajaSC");
					serializador.attribute("", "type", "xs:decimal");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_uniSC");
					serializador.attribute("", "type", "xs:decimal");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_dtoa");
					serializador.attribute("", "type", "xs:float");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_dtob");
					serializador.attribute("", "type", "xs:float");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");

					serializador.startTag("", "xs:element");
					serializador.attribute("", "name", "ped_muestr");
					serializador.attribute("", "type", "xs:unsignedByte");
					serializador.attribute("", "minOccurs", "0");
					serializador.endTag("", "xs:element");
					serializador.endTag("", "xs:sequence");
					serializador.endTag("", "xs:complexType");
					serializador.endTag("", "xs:element");
					serializador.endTag("", "xs:choice");
					serializador.endTag("", "xs:complexType");
					serializador.endTag("", "xs:element");

					serializador.endTag("", "xs:schema");

					// Same loop rule as for the headers: the line cursor must start on its first
					// row.
					for (int i = 0; i < cursor2.getCount(); i++) {
						serializador.startTag("", "pedidos");
						serializador.startTag("", "ped_nument");
						serializador.text(cursor2.getString(cursor2
								.getColumnIndex("ped_nument")));
						serializador.endTag("", "ped_nument");

						serializador.startTag("", "ped_numcod");
						serializador.text(cursor2.getString(cursor2
								.getColumnIndex("ped_numcod")));
						serializador.endTag("", "ped_numcod");

						serializador.startTag("", "ped_cajaA");
						// When a column is null it gets a default, so the element never receives
						// null: 0.0 for the caja, uni and dto fields, and 0 for ped_carac and the
						// SC pair. Each defaulted field reads the column twice, once to test it
						// and once to write it.
						serializador
								.text(cursor2.getString(
										cursor2.getColumnIndex("ped_cajaA")) == null ? "0.0"
										: cursor2.getString(cursor2
												.getColumnIndex("ped_cajaA")));
						serializador.endTag("", "ped_cajaA");
						serializador.startTag("", "ped_uniA");
						serializador.text(cursor2.getString(
								cursor2.getColumnIndex("ped_uniA")) == null ? "0.0"
								: cursor2.getString(cursor2
										.getColumnIndex("ped_uniA")));
						serializador.endTag("", "ped_uniA");
						serializador.startTag("", "ped_cajaB");
						serializador.text(cursor2.getString(
								cursor2.getColumnIndex("ped_cajaB")) == null ? "0.0"
								: cursor2.getString(cursor2
										.getColumnIndex("ped_cajaB")));
						serializador.endTag("", "ped_cajaB");
						serializador.startTag("", "ped_uniB");
						serializador.text(cursor2.getString(
								cursor2.getColumnIndex("ped_uniB")) == null ? "0.0"
								: cursor2.getString(cursor2
										.getColumnIndex("ped_uniB")));
						serializador.endTag("", "ped_uniB");
						serializador.startTag("", "ped_cajaAB");
						serializador.text(cursor2.getString(
								cursor2.getColumnIndex("ped_cajaAB")) == null ? "0.0"
								: cursor2.getString(cursor2
										.getColumnIndex("ped_cajaAB")));
						serializador.endTag("", "ped_cajaAB");
						serializador.startTag("", "ped_uniAB");
						serializador.text(cursor2.getString(
								cursor2.getColumnIndex("ped_uniAB")) == null ? "0.0"
								: cursor2.getString(cursor2
										.getColumnIndex("ped_uniAB")));
						serializador.endTag("", "ped_uniAB");
						serializador.startTag("", "ped_precio");
						// ped_precio and ped_muestr get no default and are written exactly as the
						// cursor returns them.
						serializador.text(cursor2.getString(cursor2
								.getColumnIndex("ped_precio")));
						serializador.endTag("", "ped_precio");
						serializador.startTag("", "ped_carac");
						serializador.text(cursor2.getString(
								cursor2.getColumnIndex("ped_carac")) == null ? "0"
								: cursor2.getString(cursor2
										.getColumnIndex("ped_carac")));
						serializador.endTag("", "ped_carac");
						serializador.startTag("", "ped_cajaSC");
						serializador.text(cursor2.getString(
								cursor2.getColumnIndex("ped_cajasc")) == null ? "0"
								: cursor2.getString(cursor2
										.getColumnIndex("ped_cajasc")));
						serializador.endTag("", "ped_cajaSC");
						serializador.startTag("", "ped_uniSC");
						serializador.text(cursor2.getString(
								cursor2.getColumnIndex("ped_unisc")) == null ? "0"
								: cursor2.getString(cursor2
										.getColumnIndex("ped_unisc")));
						serializador.endTag("", "ped_uniSC");
						serializador.startTag("", "ped_dtoa");
						serializador.text(cursor2.getString(
								cursor2.getColumnIndex("ped_dtoa")) == null ? "0.0"
								: cursor2.getString(cursor2
										.getColumnIndex("ped_dtoa")));
						serializador.endTag("", "ped_dtoa");
						serializador.startTag("", "ped_dtob");
						serializador.text(cursor2.getString(
								cursor2.getColumnIndex("ped_dtob")) == null ? "0.0"
								: cursor2.getString(cursor2
										.getColumnIndex("ped_dtob")));
						serializador.endTag("", "ped_dtob");
						serializador.startTag("", "ped_muestr");
						serializador.text(cursor2.getString(cursor2
								.getColumnIndex("ped_muestr")));
						serializador.endTag("", "ped_muestr");
						
						serializador.endTag("", "pedidos");
						cursor2.moveToNext();
					}// cierra bucle de lineas

					serializador.endTag("", "NewDataSet");
					serializador.endTag("", "LINEAS");

					cursor2.close();
				}
			}
			
			// Termina la escritura de todos los nodos
			serializador.endDocument();
			// Reached only after endDocument, which closes any tags still open and flushes the
			// output, so the stored string is the complete document.
			setXMLDestino(writer.toString());
		} catch (Exception e) {
			// Any failure, from an unparsable date to a serializer error, surfaces as an unchecked
			// RuntimeException wrapping the cause, so callers need no throws clause and no object
			// is created.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Holds the finished XML after construction, unless other code replaces it through the public
	 * setter.
	 */
	private String XMLDestino;

	public void setXMLDestino(String XMLString) {
		this.XMLDestino = XMLString;
	}

	public String getXMLDestino() {
		return XMLDestino;
	}

}
