/*
 * Fills each list row from a cursor: mFrom names the column for each cell, and mTo holds the cell
 * view with the same index. bindView colours cells as it fills them. Cells 0, 12 and 13 turn red
 * when ult_cajas or ult_unidades is nonzero. Cells 1 and 2 turn green for a promotion or for any
 * nonzero quantity. Cell 3 turns orange when precio and ult_preu differ by more than ten percent.
 */
package com.talnofen.distribucion;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class CodigosCursorAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;
	private final Cursor mCursor;
	private final int mLayout;
	private final int[] mTo;
	private final String[] mFrom;
	public boolean mostrar_precios = true;
	private Context mContext;
	int mCurrSelected = -1;

	public CodigosCursorAdapter(Context context, int layout, Cursor c,
                                String[] from, int[] to) {
		// The true flag asks CursorAdapter to requery automatically.
		super(context, c, true);
		setContext(context);
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		mCursor = c;
		mLayout = layout;
		mFrom = from;
		mTo = to;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		float ult_cajas, ult_unidades, precio, precio_caja, cajasB, cajasA, cajasAB, unidadesA, unidadesB, unidadesAB;
		float unidadesSC=0, cajasSC=0, ultPreu=0;
		int tieneDatos;

		// Values are read through mCursor, the constructor's cursor, at column positions looked up
		// in the cursor argument.
		ult_cajas = mCursor.getFloat(cursor.getColumnIndex("ult_cajas"));
		ult_unidades = mCursor.getFloat(cursor.getColumnIndex("ult_unidades"));

		cajasA = mCursor.getFloat(cursor.getColumnIndex("cajasA"));
		unidadesA = mCursor.getFloat(cursor.getColumnIndex("unidadesA"));
		cajasB = mCursor.getFloat(cursor.getColumnIndex("cajasB"));
		unidadesB = mCursor.getFloat(cursor.getColumnIndex("unidadesB"));
		cajasAB = mCursor.getFloat(cursor.getColumnIndex("cajasAB"));
		unidadesAB = mCursor.getFloat(cursor.getColumnIndex("unidadesAB"));

		cajasSC = mCursor.getFloat(cursor.getColumnIndex("cajasSC"));
		unidadesSC = mCursor.getFloat(cursor.getColumnIndex("unidadesSC"));

		precio =  mCursor.getFloat(cursor.getColumnIndex("precio"));
		ultPreu =  mCursor.getFloat(cursor.getColumnIndex("ult_preu"));
		precio_caja = mCursor.getFloat(cursor.getColumnIndex("precio_caja"));

		// tieneDatos is 0 only when all eight A, B, AB and SC quantities are zero, and 1
		// otherwise.
		tieneDatos = 1;
		if ((cajasA == 0) && (unidadesA == 0) && (cajasB == 0) && (unidadesB == 0)  && (cajasAB == 0) && (unidadesAB == 0) && (unidadesSC == 0) && (cajasSC == 0)) {
			tieneDatos = 0;
		}

		TextView celda = null;

		for (int i = 0; i < mTo.length; i++) {
			celda = (TextView) view.findViewById(mTo[i]); // no me gusta usar
															// repetidamente el
															// findviewbyid
			celda.setBackgroundResource(R.drawable.border_white);

			if (i == 0) {
				if ((ult_cajas == 0) && (ult_unidades == 0)) {
					celda.setBackgroundResource(0);
					celda.setBackgroundResource(R.drawable.border_white);
				}
				else {
					// Besides cell 0, cells 12 and 13 are painted red, so mTo needs at least 14
					// entries for such rows.
					celda.setBackgroundColor(Color.RED);

					celda = (TextView) view.findViewById(mTo[12]); // no me gusta
																	// usar
																	// repetidamente
																	// el
																	// findviewbyid
					celda.setBackgroundColor(Color.RED);

					celda = (TextView) view.findViewById(mTo[13]); // no me gusta
																	// usar
																	// repetidamente
																	// el
																	// findviewbyid
					celda.setBackgroundColor(Color.RED);
					// celda goes back to cell 0 so the setText at the end of this pass fills cell
					// 0, not cell 13.
					celda = (TextView) view.findViewById(mTo[0]);
				}
			}

			if (i == 1) {
				String promocio  = mCursor.getString(cursor.getColumnIndex("promocio")).trim();
				if (promocio.isEmpty()) {
					celda.setBackgroundResource(0);
					celda.setBackgroundResource(R.drawable.border_white);
				}
				else {
					celda.setBackgroundColor(Color.rgb(26,200,96));
				}
			}

			if (i == 2) {
				if (tieneDatos != 0) {
					celda.setBackgroundColor(Color.rgb(26,200,96));
				}
				else {
					celda.setBackgroundResource(0);
					celda.setBackgroundResource(R.drawable.border_white);
				}
			}

			// Cells 12 and 13 were painted red during pass 0 but reset to the white border at the
			// top of their own pass, so the red is applied again here.
			if ((i == 12) || (i == 13)) {
				if ((ult_cajas != 0) || (ult_unidades != 0)) {
					celda = (TextView) view.findViewById(mTo[i]); // no me gusta
					// usar
					// repetidamente
					// el
					// findviewbyid
					celda.setBackgroundColor(Color.RED);

				}
			}

			// With prices hidden, cells 3 and 9 get no new text; every other cell shows the column
			// named by mFrom[i].
			if ((!mostrar_precios) && ((i == 3) || (i == 9))) {
				if (i == 14) {
					celda.setTextColor(Color.TRANSPARENT);
				}
			}
			else {
				celda.setText(mCursor.getString(cursor.getColumnIndex(mFrom[i])));
			}

		}

		// diferencia porcentual entre el precio y el último precio
		double valorabsolutopreu;
		// The larger price is divided by the smaller. Precio 10 and ult_preu 12 give |1 - 1.2| *
		// 100 = 20, which is above 10, so cell 3 turns orange. Precio 10 and ult_preu 10.5 give 5,
		// so the cell keeps the white border.
		if (ultPreu > precio) {
			valorabsolutopreu = Math.abs((1 - ultPreu / precio) * 100);
		}
		else {
			valorabsolutopreu = Math.abs((1 - precio / ultPreu) * 100);
		}
		if (valorabsolutopreu>10) {
			celda = (TextView) view.findViewById(mTo[3]);
			celda.setBackgroundColor(Color.rgb(204,85,0));
		}
		else {
			celda = (TextView) view.findViewById(mTo[3]);
			celda.setBackgroundResource(0);
			celda.setBackgroundResource(R.drawable.border_white);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return mInflater.inflate(mLayout, parent, false);

	}

	public void setContext(Context c) {
		mContext = c;
	}

}
