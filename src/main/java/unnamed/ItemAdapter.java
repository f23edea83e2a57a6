/*
 * Base RecyclerView adapter over a caller-owned list that sorts each row into one of three kinds.
 * Identifiable items become loading rows with a built-in loading_view layout. AdItem items become
 * footer rows, built and bound by the subclass. All other items go to the subclass's item holder.
 * Binding an ordinary row also wires click and long-click to one optional listener, which receives
 * the row's current adapter position. The list mutators only change the list, so callers must send
 * the matching notify call themselves.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import java.util.ArrayList;

public abstract class ItemAdapter<T> extends RecyclerView.Adapter {

    private ArrayList<T> items;
    private Context context;
    private OnItemClickListener listener;

    /**
     * The three built-in row types are negative so subclasses can use 0 and up in getItemType;
     * returning -2 or -3 there would make a row render as a loading or footer row.
     */
    private final int typeDefault = -1;
    private final int typeLoading = -2;
    private final int typeFooter = -3;

    public ItemAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is chosen from the item's class first, so getItemType is only reached for items
        // that are neither Identifiable nor AdItem.
        T item = items.get(position);
        if (item instanceof Identifiable) {
            return typeLoading;
        } else if (item instanceof AdItem) {
            return typeFooter;
        } else {
            return getItemType(position);
        }

    }

    public int getItemType(int position) {
        return typeDefault;
    }

    public BaseViewHolder createHolder(ViewGroup parent, int type) {
        if (type == typeLoading)
            return new LoadingViewHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.loading_view, parent, false));
        else if (type == typeFooter) {
            return createFooterViewHolder(parent, type);
        } else
            return createItemViewHolder(parent, type);


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    public void bindViewHolder(final BaseViewHolder holder, final int position) {
        if (getItemViewType(position) == typeFooter) {
            bindFooterViewHolder(holder, holder.getAdapterPosition());
        } else {
            bindItemViewHolder(holder, holder.getAdapterPosition());
            // Listeners are set again on every bind, replacing any that were attached when the
            // holder last showed another row.
            setClickListener(holder);
            setLongClickListener(holder);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public abstract BaseViewHolder createFooterViewHolder(ViewGroup parent, int type);

    public abstract void bindFooterViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract BaseViewHolder createItemViewHolder(ViewGroup parent, int type);

    public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public Context getContext() {
        return context;
    }


    public void removeLastItem() {
        // Does nothing on an empty list.
        if (items.size() - 1 >= 0) {
            items.remove(items.size() - 1);
        }
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void addItems(ArrayList<T> items) {
        this.items.addAll(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public T getItem(int position) {
        // Returns null for any out-of-range position, so callers such as getNextPageToken can
        // probe index -1 or -2 on a short list without an exception.
        if (items == null || position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    public boolean removeItem(int adapterPosition) {
        // Returns true unless the removed element was itself null; an out-of-range position throws
        // rather than returning false.
        return items.remove(adapterPosition) != null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    private void setClickListener(final RecyclerView.ViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, so it reflects moves since binding;
                // the click is dropped when no listener is set.
                if (listener != null)
                    listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    private void setLongClickListener(final RecyclerView.ViewHolder holder) {
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(v, holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so no normal click follows it, even when
                // no listener is set.
                return true;
            }
        });
    }

    static class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class LoadingViewHolder extends BaseViewHolder {

        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {

        void onItemClick(View v, int position);

        void onItemLongClick(View view, int adapterPosition);
    }


}
