/*
 * Shows film details as a list in which each FilmPageInfo becomes one author_item row of five text
 * lines, each a localized label, a space and the matching field. The adapter keeps the caller's
 * list by reference, so later changes to it appear once the adapter is notified. The ViewHolder
 * looks up the five TextViews once, when a row is inflated, and onBindViewHolder only sets their
 * text.
 */
package trailer.obmenix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import trailer.obmenix.android.R;
import trailer.obmenix.android.items.FilmPageInfo;

public class RecyclerAdapterViewAuthor extends RecyclerView.Adapter<RecyclerAdapterViewAuthor.ViewHolder> {
    private List<FilmPageInfo> list;
    private Context ctx;
    private RecyclerView recyclerView;

    public RecyclerAdapterViewAuthor(List<FilmPageInfo> list, Context ctx, RecyclerView recyclerView) {
        this.list = list;
        this.ctx = ctx;
        this.recyclerView = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.author_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Labels are read from resources on every bind, and string concatenation turns a null
        // field into the text "null", giving "label null".
        holder.release.setText(ctx.getResources().getString(R.string.release) + " " + list.get(position).getReleaseDate());
        holder.studio.setText(ctx.getResources().getString(R.string.studio) + " " + list.get(position).getStudio());
        holder.director.setText(ctx.getResources().getString(R.string.director) + " " + list.get(position).getDirector());
        holder.writer.setText(ctx.getResources().getString(R.string.writer) + " " + list.get(position).getWriter());
        holder.cast.setText(ctx.getResources().getString(R.string.cast) + " " + list.get(position).getCast());
    }


    @Override
    public int getItemCount() {
        // The row count follows the list size directly, so an empty list shows no rows.
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView release;
        private TextView studio;
        private TextView director;
        private TextView writer;
        private TextView cast;


        /**
         * The lookups happen once per inflated row, so recycled rows reuse them without searching
         * the view tree again.
         */
        public ViewHolder(View view) {
            super(view);
            release = view.findViewById(R.id.release_film);
            studio = view.findViewById(R.id.studio_film);
            director = view.findViewById(R.id.director_film);
            writer = view.findViewById(R.id.writer_film);
            cast = view.findViewById(R.id.cast_film);
        }

    }

}
