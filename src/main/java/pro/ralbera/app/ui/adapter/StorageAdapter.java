/*
 * Shows cache groups, each followed by its child rows; a group row has a title, a total size, an
 * icon that its holder rotates and a checkbox, and a child is a selectable entry, a plain entry or
 * a header row. Selection is kept in the Filter passed in. groupToggle and childToggle write to it
 * and keep the checkboxes of visible group and child rows in step, asking RecyclerView to rebind
 * the rows they cannot reach. The adapter records each RecyclerView it is attached to, so the
 * toggles can look up holders by adapter position in all of them.
 */
package pro.ralbera.app.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pro.ralbera.app.R;
import pro.ralbera.app.listener.Filter;
import pro.ralbera.app.model.CacheGroup;
import pro.ralbera.app.model.CacheInfo;
import pro.ralbera.app.image.AppUtils;
import pro.ralbera.app.image.IconLoader;

public class StorageAdapter extends a.a.a.b {
    /**
     * Filled by onAttachedToRecyclerView and emptied by onDetachedFromRecyclerView; the toggles
     * search each view in it for visible holders.
     */
    private final List<RecyclerView> recyclerViews = new ArrayList<>();
    /**
     * Holds which cache entries, and which non-clearable groups, are selected; every checkbox
     * state is read from and written to it.
     */
    private final Filter<CacheInfo> selection;
    /**
     * Created on the first child bind and shared by all rows.
     */
    private IconLoader iconLoader;

    public StorageAdapter(@NonNull List<CacheGroup> groups, Filter<CacheInfo> selection) {
        super(groups);
        this.selection = selection;
    }

    /**
     * The groups shown: the list the adapter was built from.
     */
    @SuppressWarnings("unchecked")
    public List<CacheGroup> getItems() {
        return (List<CacheGroup>) a();
    }

    /**
     * Rebinds every row after the group list was refilled in place.
     */
    public void refresh(boolean all) {
        notifyDataSetChanged();
    }

    private IconLoader getIconLoader(Context context) {
        if (iconLoader == null) {
            iconLoader = new IconLoader(context);
            // The cache is prepared once, before the first image load.
            iconLoader.initCache(context);
        }
        return iconLoader;
    }

    @Override
    public int a(int groupPosition, int childPosition) {
        // A clearable group makes every child type 2; otherwise a child is type 4 only when its
        // path equals "header", ignoring case. Example: in a non-clearable group, a child with
        // path "Header" gives 4 and one with path "cache" gives 3.
        final CacheGroup group = (CacheGroup) a().get(groupPosition);
        // child view types: 2 selectable item, 3 plain item, 4 header row
        return group.isClearable() ? 2
                : (group.getItems().isEmpty() || !"header".equalsIgnoreCase(group.getItems().get(childPosition).path)) ?
                3 : 4;
    }

    @Override
    @NonNull
    public a.a.a.c a(@NonNull ViewGroup parent, int type) {
        // Every group row uses the same layout and holder, whatever type is passed.
        return createGroupViewHolder(parent, type);
    }

    @Override
    public void a(@NonNull a.a.a.a_2 holder, int groupPosition, int childPosition, @NonNull Object child) {
        // The child is cast to CacheInfo, so every group's children must be CacheInfo.
        bindChild(holder, groupPosition, childPosition, (CacheInfo) child);
    }

    public void bindChild(@NonNull a.a.a.a_2 holder, int groupPosition, int childPosition, @NonNull CacheInfo item) {
        // Item holders, selectable or not, get the shared IconLoader; the only other child holder
        // that b creates is the header row.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(getIconLoader(holder.itemView.getContext()));
        } else {
            ((GroupHeaderViewHolder) holder).bind();
        }
    }

    @Override
    public void a(@NonNull a.a.a.c holder, int groupPosition, @NonNull a.a.a.a.b group) {
        bindGroup((GroupViewHolder) holder, groupPosition, (CacheGroup) group);
    }

    public void bindGroup(@NonNull GroupViewHolder holder, int groupPosition, @NonNull CacheGroup item) {
        holder.bind();
    }

    @Override
    @NonNull
    public a.a.a.a_2 b(@NonNull ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        a.a.a.a_2 holder;
        // Types 3 and 4 come from the child type rule above; type 2, and any other value, gets a
        // checkable row wired to childToggle.
        switch (type) {
            case 3:
                view = inflater.inflate(R.layout.item_storage_nonselectable, parent, false);
                holder = new ItemViewHolder(view);
                break;
            case 4:
                view = inflater.inflate(R.layout.item_storage_header, parent, false);
                holder = new GroupHeaderViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.item_storage, parent, false);
                holder = new CheckableItemViewHolder(view, childToggle);
        }
        return holder;
    }

    @NonNull
    public GroupViewHolder createGroupViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_storage_group, parent, false);
        // Each group holder shares groupToggle, so its checkbox reports back to this adapter.
        return new GroupViewHolder(view, groupToggle);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Recorded so the toggles can find holders in this view, and removed again on detach so a
        // detached view is no longer searched.
        recyclerViews.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerViews.remove(recyclerView);
    }

    /**
     * Sets a group's selection when its checkbox is clicked, and works out whether a group counts
     * as selected.
     */
    private final Filter<GroupViewHolder> groupToggle = new Filter<GroupViewHolder>() {
        @Override
        public void setSelected(GroupViewHolder holder, boolean select) {
            CacheGroup group = holder.a();
            if (group != null) {
                a().indexOf(group);
                // A clearable group's selection is kept per child, so every child is set; a
                // non-clearable group is selected as a whole in the else branch.
                if (group.isClearable()) {
                    List<CacheInfo> list = group.getItems();
                    if (list != null) {
                        for (CacheInfo info : list) {
                            selection.setSelected(info, select);
                        }
                    }
                    holder.checkbox.setChecked(select);

                    int childCount = group.getItems().size();
                    int groupPosition = holder.b();
                    // Child rows are updated only when holder.d() is true, the group has children
                    // and groupPosition is a real position; otherwise only the group's own
                    // checkbox changes.
                    if (!holder.d() || childCount <= 0 || groupPosition == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // update visible children directly, refresh the rest
                    int position = groupPosition + 1;
                    // Children follow the group row, so position starts one past it; the walk
                    // stops at the first position where some attached RecyclerView has no
                    // checkable holder.
                    for (int i = 0; i < childCount; i++) {
                        boolean stop = false;
                        for (RecyclerView recyclerView : recyclerViews) {
                            RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(position);
                            if (!(h instanceof CheckableItemViewHolder)) {
                                stop = true;
                                break;
                            }
                            ((CheckableItemViewHolder) h).checkbox.setChecked(select);
                        }
                        if (stop) {
                            break;
                        }
                        position++;
                    }

                    // Rows from position up to the group's last child were not reached and are
                    // rebound instead. Example: a group at row 10 with 5 children, whose rows 11
                    // and 12 were updated directly, leaves position at 13, so 10 + 5 + 1 - 13 = 3
                    // rows, 13 to 15, are notified.
                    int changeCount = groupPosition + childCount + 1 - position;
                    if (changeCount > 0) {
                        notifyItemRangeChanged(position, changeCount);
                    }
                } else {
                    selection.setSelected(group, select);
                    holder.checkbox.setChecked(select);
                }
            }
        }

        @Override
        public boolean isSelected(GroupViewHolder holder) {
            CacheGroup group = holder.a();
            if (group != null) {
                if (group.isClearable()) {
                    List<CacheInfo> list = group.getItems();
                    if (!(list == null || list.isEmpty())) {
                        for (CacheInfo info : list) {
                            if (!selection.isSelected(info)) {
                                return false;
                            }
                        }
                        return true;
                    }
                } else {
                    return selection.isSelected(group);
                }
            }
            return false;
        }
    };

    private final Filter<ItemViewHolder> childToggle = new Filter<ItemViewHolder>() {
        @Override
        public void setSelected(ItemViewHolder holder, boolean select) {
            CacheInfo item = holder.a();
            if (item != null) {
                selection.setSelected(item, select);
                // The group's row is the child's position less the child's index in its group,
                // less one.
                int position = holder.b();
                // The scan finds the first group whose children contain the item, using
                // CacheInfo.equals. Example: a child at row 7 with index 2 in its group gives 7 -
                // 3 = 4 for the group row.
                for (a.a.a.a.b<?> group : a()) {
                    int index = group.getItems().indexOf(item);
                    if (position != RecyclerView.NO_POSITION && index >= 0) {
                        position -= index + 1;
                        break;
                    }
                }
                // When position is NO_POSITION, only the selection itself changes.
                if (position != RecyclerView.NO_POSITION) {
                    boolean stop = false;
                    for (RecyclerView recyclerView : recyclerViews) {
                        RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(position);
                        if (h instanceof GroupViewHolder && (((GroupViewHolder) h).a() != null)) {
                            GroupViewHolder gh = (GroupViewHolder) h;
                            // Deselecting a child always unticks its group, while selecting one
                            // ticks the group only once every child is selected, as
                            // groupToggle.isSelected checks.
                            if (!select) {
                                gh.checkbox.setChecked(false);
                            } else if (groupToggle.isSelected(gh)) {
                                gh.checkbox.setChecked(true);
                            }
                        } else {
                            // If the group row is not a bound group holder in some attached view,
                            // the search stops and that row is rebound through notifyItemChanged
                            // instead.
                            stop = true;
                        }
                        if (stop) {
                            break;
                        }
                    }
                    if (stop) {
                        notifyItemChanged(position);
                    }
                }
            }
        }

        @Override
        public boolean isSelected(ItemViewHolder holder) {
            CacheInfo item = holder.a();
            // A holder that has no item reports unselected.
            return (item != null) && selection.isSelected(item);
        }
    };

    /**
     * A child row of a clearable group, whose checkbox mirrors childToggle's state.
     */
    private static class CheckableItemViewHolder extends ItemViewHolder {
        final CheckBox checkbox;
        final Filter<ItemViewHolder> listener;

        CheckableItemViewHolder(@NonNull View view, @NonNull Filter<ItemViewHolder> checker) {
            super(view);
            // Tapping the row runs the overridden onClick below, which toggles the checkbox
            // instead of opening app settings.
            view.setOnClickListener(this);

            checkbox = view.findViewById(R.id.checkbox);
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already flipped the checkbox, so its new state is passed on.
                    listener.setSelected(CheckableItemViewHolder.this, checkbox.isChecked());
                }
            });
            // Assigned after the click listeners are registered; those listeners only read it when
            // a click happens, after construction has finished.
            listener = checker;
        }

        @Override
        void bind(IconLoader iconLoader) {
            super.bind(iconLoader);
            // Reading the state through listener keeps the box in line with the shared selection
            // on every rebind.
            checkbox.setChecked(listener.isSelected(this));
        }

        @Override
        public void onClick(View v) {
            checkbox.toggle();
            listener.setSelected(CheckableItemViewHolder.this, checkbox.isChecked());
        }
    }

    static class ItemViewHolder extends a.a.a.a_2<CacheInfo> implements View.OnClickListener {
        final ImageView icon;
        final TextView title;
        final TextView size;

        ItemViewHolder(@NonNull View view) {
            super(view);
            // Row clicks, which open the app's settings page, are enabled only from Ice Cream
            // Sandwich on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                view.setOnClickListener(this);
            }

            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.text);
            size = view.findViewById(R.id.text2);
        }

        void bind(IconLoader iconLoader) {
            CacheInfo item = a();
            title.setText(item.label);
            iconLoader.loadImage(item.packageName, icon);
            try {
                // AppUtils.formatSize is used instead when the platform formatter throws.
                size.setText(Formatter.formatShortFileSize(size.getContext(), item.size));
            } catch (Exception ignored) {
                size.setText(AppUtils.formatSize(item.size));
            }
        }

        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                final CacheInfo item = a();
                AppUtils.openAppSettings(v.getContext(), item.packageName);
            }
        }
    }

    private static class GroupHeaderViewHolder extends a.a.a.a_2<CacheInfo> {
        final TextView title;

        GroupHeaderViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.text);
        }

        void bind() {
            CacheInfo item = a();
            title.setText(item.label);
        }
    }

    static class GroupViewHolder extends a.a.a.c<CacheGroup, CacheInfo> {
        final ImageView icon;
        final TextView title;
        final TextView size;
        final CheckBox checkbox;
        final Filter<GroupViewHolder> listener;

        GroupViewHolder(@NonNull View view, Filter<GroupViewHolder> checker) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.text);
            size = view.findViewById(R.id.text2);
            checkbox = view.findViewById(R.id.checkbox);
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.setSelected(GroupViewHolder.this, checkbox.isChecked());
                }
            });

            listener = checker;
        }

        @Override
        public void a(boolean animate) {
            super.a(animate);
            icon.setRotation(animate ? 180 : 0);
        }

        @Override
        public void b(boolean animate) {
            super.b(animate);
            // The rotation ends at 0 degrees, relative to the rotation already set on the icon,
            // and pivots around the icon's centre.
            RotateAnimation anim = new RotateAnimation(
                    animate ? 180f : -180f,
                    0f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f);
            anim.setDuration(200);
            // setFillAfter keeps the icon at the animation's end state once the 200 ms run is
            // over.
            anim.setFillAfter(true);
            icon.startAnimation(anim);
        }

        void bind() {
            CacheGroup item = a();
            title.setText(item.label);

            try {
                size.setText(Formatter.formatShortFileSize(size.getContext(), item.size));
            } catch (Exception e) {
                e.printStackTrace();
                size.setText(AppUtils.formatSize(item.size));
            }

            // From Android M on, a non-clearable group shows no checkbox; below M every group
            // keeps a checkbox whose state is read from the selection.
            if (!item.isClearable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkbox.setChecked(false);
                checkbox.setVisibility(View.GONE);
            } else {
                checkbox.setChecked(listener.isSelected(this));
                checkbox.setVisibility(View.VISIBLE);
            }
        }


    }
}
