/*
 * Lists AvisosClass entries as one text row each, showing the entry's name, the length of its
 * Eventos array and texts taken from GlobalVars.
 */
package com.lanravik.atlantisbike;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AvisosAdapter extends ArrayAdapter<AvisosClass>{

        public AvisosAdapter(Context context, List<AvisosClass>eventos) {
            // Passing resource id 0 works because getView inflates avisos_lista itself instead of
            // relying on the superclass's default row.
            super(context, 0, eventos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled row passed in by the list is reused; a new row is inflated only when
            // there is none.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.avisos_lista, parent, false);

                }
            TextView txttel=(TextView) convertView.findViewById(R.id.txttel);

            AvisosClass tel = getItem(position);
            // For an entry with 3 elements in Eventos, the text is the name, a line break, then
            // "3" followed by the three GlobalVars values, separated by spaces.
            txttel.setText(tel.getName()+"\n"+tel.getEventos().length+" "+GlobalVars.getAvisosS()+" "+GlobalVars.getNumEv()+" "+GlobalVars.getAvisosText());


            return convertView;

    }
}
