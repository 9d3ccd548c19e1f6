/*
 * Array adapter that shows each DeviceProgram as an item_program row with a title, subtitle and
 * info button. Rows are inflated once and reuse the ViewHolder kept in their tag. bind stores the
 * row's current program, so the info button reports that program to the OnInfoClickListener given
 * at construction.
 */
package de.selvilor.mystone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import unnamed.DeviceProgram;

public class ProgramListAdapter extends ArrayAdapter<DeviceProgram> {

    public LayoutInflater inflater;
    public OnInfoClickListener listener;

    public ProgramListAdapter(Context context, List<DeviceProgram> items, OnInfoClickListener listener) {
        // Resource id 0 is passed because getView inflates item_program itself instead of using
        // ArrayAdapter's own view.
        super(context, 0, items);
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a fresh holder; a recycled row takes its holder from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_program, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.bind(getItem(position));

        return view;
    }

    public class ViewHolder {
        public DeviceProgram program;
        @BindView(R.id.programme_name) TextView programmeName;
        @BindView(R.id.programme_subtitle) TextView programmeSubtitle;
        @BindView(R.id.info_button) Button infoButton;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        public void bind(DeviceProgram item) {
            // Replaced on every rebind, so a recycled row's button refers to the program now
            // shown.
            this.program = item;
            programmeName.setText(item.getTitle());
            programmeSubtitle.setText(item.getSubtitle());
        }

        @OnClick(R.id.info_button)
        public void onInfoClicked() {
            listener.onProgramInfoClicked(program);
        }
    }

    /**
     * Receives the program whose info button was clicked in a row.
     */
    public static interface OnInfoClickListener {
        public void onProgramInfoClicked(DeviceProgram program);
    }

}
