/*
 * Shows a single fixed row, inflated from item_ad_internal, whose button opens
 * IgnoredProcessActivity; no data is bound per position, since the row's content comes entirely
 * from its layout.
 */
package pro.ralbera.app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import pro.ralbera.app.R;
import pro.ralbera.app.ui.IgnoredProcessActivity;

public class AdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public int getItemCount() {
        // The count is fixed at one, so this adapter never reports an empty list.
        return 1;
    }

    /**
     * Left empty because there is nothing to bind; the button's click handler is attached once,
     * when the holder is created.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false so that RecyclerView itself adds the view to the parent.
        return new AdViewHolder(inflater.inflate(R.layout.item_ad_internal, parent, false));
    }

    private final class AdViewHolder extends RecyclerView.ViewHolder {
        final Button button;

        public AdViewHolder(View view) {
            super(view);
            button = view.findViewById(R.id.button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view's own context is used, so the adapter keeps no Context of
                    // its own.
                    Context context = v.getContext();
                    Intent i = new Intent(context, IgnoredProcessActivity.class);
                    context.startActivity(i);
                }
            });
        }
    }
}
