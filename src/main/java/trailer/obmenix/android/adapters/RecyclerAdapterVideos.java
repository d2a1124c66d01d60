package trailer.obmenix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import trailer.obmenix.android.R;
import trailer.obmenix.android.items.VideoItemFromFilmPage;

/**
 * Rows of a film's videos: image, title and date. Taps are handled by RecyclerItemClickListener.
 */
public class RecyclerAdapterVideos extends RecyclerView.Adapter<RecyclerAdapterVideos.ViewHolder> {
    private List<VideoItemFromFilmPage> list;
    private Context ctx;
    private RecyclerView recyclerView;

    public RecyclerAdapterVideos(List<VideoItemFromFilmPage> list, Context ctx, RecyclerView recyclerView) {
        this.list = list;
        this.ctx = ctx;
        this.recyclerView = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Picasso.get().load(list.get(position).getImageXhdpiVideo()).into(holder.image);
        holder.title.setText(list.get(position).getTitleVideo());
        holder.date.setText(list.get(position).getDateVideo());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView date;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.video_image);
            title = view.findViewById(R.id.video_title);
            date = view.findViewById(R.id.video_date);
        }
    }
}
