/*
 * The constructor builds one XML string from the agent code and the rows returned by
 * gestor.obtener_notas, and keeps it for getXMLDestino. The notes go inside NOTAS/NewDataSet.
 * First comes an inline XSD schema with msdata annotations that declares the nota row and its six
 * fields, then one nota element per row. Any failure, such as an unparseable date, is rethrown as
 * RuntimeException, so no object is built.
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

public class ObtenerXmlNotas {
	
	private String XMLDestino;
	
	public ObtenerXmlNotas(Context contexto, Gestor_DB gestor, String codigo_agente) {
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {

			serializer.setOutput(writer);

			// The output is a StringWriter, so "UTF-8" only goes into the XML declaration; true
			// marks the document standalone.
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag("", "AGENTE");
			
			serializer.text(codigo_agente);
				
			serializer.endTag("", "AGENTE");
			


			Cursor cursor = gestor.obtener_notas();
			
			
			
			// A null cursor yields just the declaration and the AGENTE element.
			if(cursor != null) {
											
			    serializer.startTag("", "NOTAS");
				
			    serializer.startTag("", "NewDataSet");
				
				// Prefixes such as xs: and msdata: are written as part of plain tag and attribute
				// names, and the xmlns declarations as ordinary attributes, so the serializer does
				// no namespace handling of its own.
				serializer.startTag("", "xs:schema");
				serializer.attribute("", "id", "NewDataSet");
				serializer.attribute("", "xmlns", "");
				serializer.attribute("", "xmlns:xs", "http://www.w3.org/2001/XMLSchema");
				serializer.attribute("", "xmlns:msdata", "urn:schemas-microsoft-com:xml-msdata");
				
				serializer.startTag("", "xs:element");
				serializer.attribute("", "name", "NewDataSet");
				serializer.attribute("", "msdata:IsDataSet", "true");
				serializer.attribute("", "msdata:MainDataTable", "cabecera");
				serializer.attribute("", "msdata:UseCurrentLocale", "true");
			    serializer.startTag("", "xs:complexType");
			    serializer.startTag("", "xs:choice");
			    serializer.attribute("", "minOccurs", "0");
			    serializer.attribute("", "maxOccurs", "unbounded");
			    serializer.startTag("", "xs:element");
			    serializer.attribute("", "name", "nota");
			    serializer.startTag("", "xs:complexType");
			    serializer.startTag("", "xs:sequence");
			    serializer.startTag("", "xs:element");
			    serializer.attribute("", "name", "nen_clave");
			    serializer.attribute("", "type", "xs:int");
			    serializer.attribute("", "minOccurs", "0");
			    serializer.endTag("", "xs:element");
			    serializer.startTag("", "xs:element");
			    serializer.attribute("", "name", "nen_subclave");
			    serializer.attribute("", "type", "xs:int");
			    serializer.attribute("", "minOccurs", "0");
			    serializer.endTag("", "xs:element");
			    serializer.startTag("", "xs:element");
			    serializer.attribute("", "name", "nen_numtab");
			    serializer.attribute("", "type", "xs:int");
			    serializer.attribute("", "minOccurs", "0");
			    serializer.endTag("", "xs:element");
			    serializer.startTag("", "xs:element");
			    serializer.attribute("", "name", "nen_fecha");
			    serializer.attribute("", "type", "xs:dateTime");
			    serializer.attribute("", "minOccurs", "0");
			    serializer.endTag("", "xs:element");
			    serializer.startTag("", "xs:element");
			    serializer.attribute("", "name", "nen_texto");
			    serializer.attribute("", "type", "xs:string");
			    serializer.attribute("", "minOccurs", "0");
			    serializer.endTag("", "xs:element");    
			    serializer.startTag("", "xs:element");
			    serializer.attribute("", "name", "traspasado");
			    serializer.attribute("", "type", "xs:boolean");
			    serializer.attribute("", "minOccurs", "0");
			    serializer.endTag("", "xs:element");
			    
			    serializer.endTag("", "xs:sequence");
			    serializer.endTag("", "xs:complexType");			    
			    serializer.endTag("", "xs:element");			    
			    serializer.endTag("", "xs:choice");
			    serializer.endTag("", "xs:complexType");
			    serializer.endTag("", "xs:element");
			    serializer.endTag("", "xs:schema");
				
			    
			    Date valor_fecha;
			    Calendar instante;
			    
			    // Each pass reads the current row and then calls moveToNext, so the cursor must
			    // already be on its first row; getCount sets the number of nota elements.
			    for (int i=0;i<cursor.getCount();i++) {
			    	
			    	serializer.startTag("", "nota");
			    	
			    	serializer.startTag("", "nen_clave");
					serializer.text(cursor.getString(cursor.getColumnIndex("nen_clave")));
					serializer.endTag("", "nen_clave");
			    	
					serializer.startTag("", "nen_subclave");
					serializer.text(cursor.getString(cursor.getColumnIndex("nen_subclave")));
					serializer.endTag("", "nen_subclave");
					
					serializer.startTag("", "nen_numtab");
					serializer.text(cursor.getString(cursor.getColumnIndex("nen_numtab")));
					serializer.endTag("", "nen_numtab");
					
				    // nen_fecha is parsed as a short French-locale day/month/year date and
				    // rewritten by fecha_xml, so 05/03/2024 becomes 2024-03-05T00:00:00 at local
				    // midnight.
				    DateFormat formateador = DateFormat.getDateInstance(DateFormat.SHORT, Locale.FRANCE); // formato europeo
					
				    valor_fecha = formateador.parse(cursor.getString(cursor.getColumnIndex("nen_fecha")));
				    
					instante = Calendar.getInstance(Locale.FRANCE);
					
					instante.setTimeInMillis(valor_fecha.getTime());
			    	
			    	serializer.startTag("", "nen_fecha");
					serializer.text(Funciones.fecha_xml(instante));
					serializer.endTag("", "nen_fecha");
			    	
					serializer.startTag("", "nen_texto");
					// nvl turns a null text or traspasado value into an empty element instead of
					// passing null to the serializer.
					serializer.text(Funciones.nvl(cursor.getString(cursor.getColumnIndex("nen_texto")), ""));
					serializer.endTag("", "nen_texto");	
			    	
					serializer.startTag("", "traspasado");
					serializer.text(Funciones.nvl(cursor.getString(cursor.getColumnIndex("traspasado")), ""));
					serializer.endTag("", "traspasado");
					
				 	serializer.endTag("", "nota");
				 	
					cursor.moveToNext();
					// para ver mas registros
					
			    }
			    
			    serializer.endTag("", "NewDataSet");
	
			    serializer.endTag("", "NOTAS");
			    
				// The cursor is closed here, after every row is written.
				cursor.close();
				
				
			}
			
			serializer.endDocument();
			
			
			// The string is kept only after endDocument has closed every open tag.
			setXMLDestino(writer.toString());
			
			
			
		} catch (Exception e) {
			
			// Checked exceptions from the serializer and the date parse are wrapped, so the
			// constructor declares none.
			throw new RuntimeException(e);
			
		}
		
	}
	
	public void setXMLDestino(String XMLString) {
		
		XMLDestino = XMLString;
		
	}

	public String getXMLDestino(){
		return XMLDestino;
	}

}
