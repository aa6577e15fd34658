/*
 * Fills list rows from a cursor, copying the column named in mFrom[i] into view mTo[i]. Cell 4 is
 * the exception: it shows the unit price fetched through gestor for the row's cod_subclave and
 * subclave_cliente, so both public fields must be set before rows are bound. The view at mTo[0]
 * turns red when that price prints as 0.0 and white otherwise.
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

public class NuevoCodigoCursorAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;
	public Gestor_DB gestor;
	public long subclave_cliente;
	public long subclave_entidad;
	private Cursor mCursor;
	private int mLayout;
	private int[] mTo;
	private String[] mFrom;
	public boolean mostrar_precios = true;

	private Context mContext;

	int mCurrSelected = -1;

	public NuevoCodigoCursorAdapter(Context context, int layout, Cursor c,String[] from,int[] to) {
		super(context, c, true);
		setContext(context);
		mInflater = LayoutInflater.from(context);
		mCursor =c;
		mLayout = layout;
		mFrom = from;
		mTo = to;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {

		TextView currentView = null;
		TextView referencia_view = null;
	    double precio_base;

		for (int  i = 0; i < mTo.length; i++) {

			referencia_view = (TextView) view.findViewById(mTo[0]);
			currentView = (TextView) view.findViewById(mTo[i]);

			if (i == 4) { // preu base

				// One database lookup per bound row; the double is shown through "" + precio_base,
				// so zero prints "0.0".
				precio_base = this.gestor.buscar_precio_unitario(mCursor.getLong(cursor.getColumnIndex("cod_subclave")), this.subclave_cliente);
				currentView.setText("" + precio_base);
				currentView.setBackgroundResource(0);

				if (!mostrar_precios) {
					// A transparent text hides the price but keeps its space.
					currentView.setTextColor(Color.TRANSPARENT);
				}

				// The check compares against the text just set, so the mTo[0] colour follows the
				// price even when mostrar_precios hides it.
				if (currentView.getText().equals("0.0")) {
					referencia_view.setTextColor(Color.RED);
				} else {
					referencia_view.setTextColor(Color.WHITE);
				}

			}
			else {
				currentView.setText(mCursor.getString(cursor.getColumnIndex(mFrom[i])));
			}
		}
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return mInflater.inflate(mLayout, parent, false);

	}

	public void setContext(Context c) {
		mContext = c;
	}

	public Context getContext() {
		return (mContext);
	}
	
}
