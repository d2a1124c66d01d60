/*
 * Binds film summaries to item_list rows and reports a tapped row's link to the host through the
 * ListenerClickToLoad callback. Each bind first restores the 100 dp height and shows the image and
 * text areas again, because rows are recycled and an earlier bind may have hidden them. It then
 * loads the image URL with Picasso, or a placeholder drawable when there is none. Rows with
 * neither image nor link collapse to wrap-content. The static helpers convert between dp and
 * pixels by scaling with densityDpi over the 160 dpi baseline.
 */
package trailer.obmenix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import trailer.obmenix.android.R;
import trailer.obmenix.android.items.FilmInfoForFeatured;

public class RecyclerViewAdapterCustomListFeatured extends RecyclerView.Adapter<RecyclerViewAdapterCustomListFeatured.ViewHolder> {
    private Activity ctx;
    private RecyclerView recyclerView;
    private List<FilmInfoForFeatured> list;
    private ListenerClickToLoad listenerClickToLoad;

    public RecyclerViewAdapterCustomListFeatured(List<FilmInfoForFeatured> list, Activity ctx, RecyclerView recyclerView, ListenerClickToLoad listenerClickToLoad) {
        this.list = list;
        this.ctx = ctx;
        this.recyclerView = recyclerView;
        this.listenerClickToLoad = listenerClickToLoad;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // On a 320 dpi screen this is 100 * (320 / 160) = 200 px. The height is rewritten on every
        // bind because a recycled row may still carry the wrap-content params set below.
        holder.rootContainerItem.getLayoutParams().height = (int) convertDpToPixel(100, ctx);
        holder.relativeLayout.setVisibility(View.VISIBLE);
        holder.linearLayout.setVisibility(View.VISIBLE);
        holder.title.setText(list.get(position).getTitle());
        holder.description.setText(list.get(position).getShortDescription());

        if (list.get(position).getImageXhdpi() != null) {
            Picasso.get().load(list.get(position).getImageXhdpi())
                    .into(holder.imageView);
        } else {
            Picasso.get().load(R.drawable.item_dump)
                    .placeholder(R.drawable.item_dump)
                    .into(holder.imageView);

            // With no image but a link, the title is repeated in the alphabet text view on top of
            // the placeholder.
            if (list.get(position).getLink() != null) {
                holder.alphabet.setText(list.get(position).getTitle());
            } else {
                // With no image and no link, both areas are hidden and the root gets new
                // wrap-content params. The next bind of this holder sets its height back to 100
                // dp.
                holder.relativeLayout.setVisibility(View.GONE);
                holder.linearLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                holder.rootContainerItem.setLayoutParams(relativeParams);

            }

        }
    }


    @Override
    public int getItemCount() {
        return list.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RelativeLayout rootContainerItem;
        private RelativeLayout relativeLayout;
        private ImageView imageView;
        private TextView title;
        private TextView description;
        private TextView alphabet;
        private LinearLayout linearLayout;

        public ViewHolder(View view) {
            super(view);
            rootContainerItem = view.findViewById(R.id.root_container_item);
            imageView = view.findViewById(R.id.list_image);
            title = view.findViewById(R.id.list_title);
            description = view.findViewById(R.id.list_description);
            alphabet = view.findViewById(R.id.list_alphabet);
            relativeLayout = view.findViewById(R.id.relative_image);
            linearLayout = view.findViewById(R.id.linear_text);

            // The whole row is the click target, and the holder handles the click itself.
            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored at positions 10, 20, 30 and so on, but position 0 still reports
            // its link; so is a click on a row whose position is not known while the list changes.
            if (getAdapterPosition() != RecyclerView.NO_POSITION && (getAdapterPosition() % 10 != 0 || getAdapterPosition() == 0)) {
                // The position is read at click time instead of being stored at bind time, so the
                // link still matches the row after items shift.
                listenerClickToLoad.clickToLoad(list.get(getAdapterPosition()).getLink());
            }

        }
    }

    /**
     * The host fragments implement this callback, and the link passed in can be null for a row
     * that had none.
     */
    public interface ListenerClickToLoad {
        void clickToLoad(String link);
    }

    /**
     * This is the inverse of convertDpToPixel: 200 px at 320 dpi gives 200 / (320 / 160) = 100 dp.
     * densityDpi is read into a float, so the ratio is not truncated.
     */
    public static float convertPixelsToDp(float px, Context context) {
        float dpi = context.getResources().getDisplayMetrics().densityDpi;
        return px / (dpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertDpToPixel(float dp, Context context) {
        float dpi = context.getResources().getDisplayMetrics().densityDpi;
        return dp * (dpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
