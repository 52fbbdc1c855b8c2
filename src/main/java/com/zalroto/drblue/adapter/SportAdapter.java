/*
 * Builds one list row per Sport. Each row's button shows the sport's name and gets its own click
 * listener, which passes that sport to the SportSelectListener given to the constructor. Rows are
 * reused through convertView, so the text and listener are set again on every call, not only when
 * a row is inflated.
 */
package com.zalroto.drblue.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.zalroto.drblue.R;
import com.zalroto.drblue.model.Sport;

/**
 * Renders a button for each supported sport.
 * When any sport button is clicked the callback listener is called with the clicked sport.
 */
public class SportAdapter extends ArrayAdapter<Sport>
{
    private Context context;
    private int layoutRes;

    private SportSelectListener listener;

    public SportAdapter(Context context, int textViewResourceId, Sport[] objects, SportSelectListener listener)
    {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.layoutRes = textViewResourceId;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.sport_list_row, null);

        Sport item = getItem(position);
        if (item!= null) {
            // A new holder is made on each call and is not stored on the view, so the button is
            // looked up every time.
            ButtonHolder buttonHolder = new ButtonHolder();

            buttonHolder.button = (Button) view.findViewById(R.id.buttonSport);
            buttonHolder.button.setText(item.getName());

            SportClickListener clickListener = new SportClickListener(item, listener);
            buttonHolder.button.setOnClickListener(clickListener);
        }

        return view;
    }

    private class ButtonHolder
    {
        private Button button;
    }
}
