/*
 * Shows files as a list or a grid. Each row gets a tinted type icon on a colored circle, and a
 * file that has a thumbnail has that icon replaced by an image Glide fetches from the server. The
 * view mode is also the view type, so switching it makes RecyclerView inflate the other layout and
 * rebind every row. Each holder keeps its pending Glide target and clears it on the next bind, and
 * the type icon is restored first. Taps and long presses are passed back with the row's FileItem.
 */
package com.melvoza.goclaw.ui.files;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.FileItem;

import java.util.Objects;

public class FileAdapter extends ListAdapter<FileItem, FileAdapter.FileViewHolder> {

    /**
     * These two values also serve as view types, and onCreateViewHolder picks the layout from
     * them.
     */
    public static final int VIEW_LIST = 0;
    public static final int VIEW_GRID = 1;

    public interface OnFileClickListener {
        void onFileClick(FileItem item);
    }

    public interface OnFileLongClickListener {
        void onFileLongClick(FileItem item);
    }

    private final OnFileClickListener listener;
    /**
     * Optional and settable after construction; while it is null, long presses are not consumed.
     */
    private OnFileLongClickListener longClickListener;
    /**
     * Server root for thumbnail URLs, joined directly to a path that begins with a slash.
     */
    private final String baseUrl;
    private int viewMode = VIEW_LIST;

    private static final DiffUtil.ItemCallback<FileItem> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<FileItem>() {
                @Override
                public boolean areItemsTheSame(@NonNull FileItem a, @NonNull FileItem b) {
                    return Objects.equals(a.id, b.id);
                }

                @Override
                public boolean areContentsTheSame(@NonNull FileItem a, @NonNull FileItem b) {
                    // Rows rebind only when the id, file name or size differs; a change to any
                    // other field does not trigger a rebind by itself.
                    return Objects.equals(a.id, b.id)
                            && Objects.equals(a.fileName, b.fileName)
                            && a.fileSize == b.fileSize;
                }
            };

    public FileAdapter(String baseUrl, OnFileClickListener listener) {
        super(DIFF_CALLBACK);
        this.baseUrl = baseUrl;
        this.listener = listener;
    }

    public void setLongClickListener(OnFileLongClickListener l) {
        this.longClickListener = l;
    }

    /**
     * Does nothing if the mode is unchanged. Otherwise every row is rebound, so holders of the old
     * type are replaced by holders from the other layout.
     */
    public void setViewMode(int mode) {
        if (viewMode != mode) {
            viewMode = mode;
            notifyDataSetChanged();
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one type, the current mode.
        return viewMode;
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than VIEW_GRID gets the list layout.
        int layout = (viewType == VIEW_GRID) ? R.layout.item_file_grid : R.layout.item_file;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        FileItem item = getItem(position);
        holder.bind(item);
    }

    @Override
    public void onViewRecycled(@NonNull FileViewHolder holder) {
        // Clears any Glide request attached to the icon view before the holder returns to the
        // pool.
        Glide.with(holder.fileIcon.getContext()).clear(holder.fileIcon);
        super.onViewRecycled(holder);
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout iconFrame;
        final View iconBg;
        final ImageView fileIcon;
        final TextView fileName;
        final TextView fileMeta;
        /** The thumbnail load of the last bind; cleared on the next bind so it can't land late. */
        CustomTarget<Drawable> thumbTarget;

        FileViewHolder(@NonNull View itemView) {
            super(itemView);
            iconFrame = itemView.findViewById(R.id.file_icon_frame);
            iconBg = itemView.findViewById(R.id.file_icon_bg);
            fileIcon = itemView.findViewById(R.id.file_icon);
            fileName = itemView.findViewById(R.id.file_name);
            fileMeta = itemView.findViewById(R.id.file_meta);
        }

        void bind(FileItem item) {
            fileName.setText(item.getDisplayName());

            String meta = item.getDisplaySize();
            if (item.kind != null && !item.kind.isEmpty()) {
                meta += " · " + item.kind;
            }
            fileMeta.setText(meta);

            Glide.with(fileIcon.getContext()).clear(thumbTarget);
            // Show type-specific branded icon as placeholder
            showBrandedIcon(item);

            if (item.hasThumbnail()) {
                // Built by plain concatenation, so for id 42 the URL ends in
                // /api/v1/files/42/thumb?size=96.
                String thumbUrl = baseUrl + "/api/v1/files/" + item.id + "/thumb?size=96";
                if (item.isApk()) {
                    // Apps: small round icon
                    float density = fileIcon.getContext().getResources().getDisplayMetrics().density;
                    // 36dp in pixels, for example 108 at density 3.0; the round app icon gets this
                    // fixed size instead of the 24dp type-icon size.
                    final int dp36 = (int) (36 * density);
                    thumbTarget = Glide.with(fileIcon.getContext()).load(thumbUrl)
                            .transform(new CircleCrop())
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource,
                                                            @Nullable Transition<? super Drawable> transition) {
                                    // Removes the type tint that showBrandedIcon applied, which
                                    // would otherwise color the whole image.
                                    fileIcon.setColorFilter(null);
                                    fileIcon.getLayoutParams().width = dp36;
                                    fileIcon.getLayoutParams().height = dp36;
                                    fileIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    fileIcon.setImageDrawable(resource);
                                    // Needed because the layout params were changed in place;
                                    // without this call the new size may not take effect.
                                    fileIcon.requestLayout();
                                }
                                // Nothing is restored here, because the next bind's
                                // showBrandedIcon resets the icon itself.
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {}
                            });
                } else {
                    // Everything else: fill frame with thumbnail
                    int cornerPx = (int) (6 * fileIcon.getContext().getResources().getDisplayMetrics().density);
                    // CenterCrop runs before RoundedCorners, so the corners are rounded on the
                    // cropped image. At density 3.0 the radius is 18 px.
                    thumbTarget = Glide.with(fileIcon.getContext()).load(thumbUrl)
                            .transform(new CenterCrop(), new RoundedCorners(cornerPx))
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource,
                                                            @Nullable Transition<? super Drawable> transition) {
                                    // Hides the colored circle so the thumbnail fills the frame;
                                    // showBrandedIcon shows the circle again on the next bind.
                                    iconBg.setVisibility(View.GONE);
                                    fileIcon.setColorFilter(null);
                                    // MATCH_PARENT replaces the fixed 24dp size, and
                                    // showBrandedIcon restores that size on rebind.
                                    fileIcon.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    fileIcon.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    fileIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    fileIcon.setImageDrawable(resource);
                                    fileIcon.requestLayout();
                                }
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {}
                            });
                }
            }

            // Captures this bind's item. Rebinding replaces the listener, so a recycled row
            // reports the file it shows now.
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onFileClick(item);
            });
            // When no long-click listener is set, returning false leaves the press unconsumed.
            itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    longClickListener.onFileLongClick(item);
                    return true;
                }
                return false;
            });
        }

        /**
         * Resets everything a thumbnail load may have changed on a reused holder: circle
         * visibility, icon size, scale type, tint and image.
         */
        private void showBrandedIcon(FileItem item) {
            iconBg.setVisibility(View.VISIBLE);
            // Restore fixed 24dp icon size
            float density = fileIcon.getContext().getResources().getDisplayMetrics().density;
            int dp24 = (int) (24 * density);
            fileIcon.getLayoutParams().width = dp24;
            fileIcon.getLayoutParams().height = dp24;
            fileIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            fileIcon.setImageResource(getTypeIcon(item));
            fileIcon.setColorFilter(ContextCompat.getColor(fileIcon.getContext(), getIconTint(item)));

            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(ContextCompat.getColor(iconBg.getContext(), getIconBg(item)));
            iconBg.setBackground(bg);
        }
    }

    /**
     * The checks run in a fixed order and the first match wins. Office documents have no icon of
     * their own and fall through to the generic file icon, although the tint and circle methods
     * give them their own colors.
     */
    private static int getTypeIcon(FileItem item) {
        if (item.isImage()) return R.drawable.ic_image;
        if (item.isAudio()) return R.drawable.ic_audio;
        if (item.isVideo()) return R.drawable.ic_video;
        if (item.isPdf()) return R.drawable.ic_pdf;
        if (item.isApk()) return R.drawable.ic_android;
        return R.drawable.ic_file;
    }

    /**
     * Same order as getTypeIcon, with isOfficeDoc between PDF and APK; getIconBg follows the same
     * order so tint and circle color describe the same type.
     */
    private static int getIconTint(FileItem item) {
        if (item.isImage()) return R.color.icon_image;
        if (item.isAudio()) return R.color.icon_audio;
        if (item.isVideo()) return R.color.icon_video;
        if (item.isPdf()) return R.color.icon_pdf;
        if (item.isOfficeDoc()) return R.color.icon_office;
        if (item.isApk()) return R.color.icon_apk;
        return R.color.icon_file;
    }

    /**
     * Returns a color resource id, which the caller resolves through ContextCompat.getColor.
     */
    private static int getIconBg(FileItem item) {
        if (item.isImage()) return R.color.icon_bg_image;
        if (item.isAudio()) return R.color.icon_bg_audio;
        if (item.isVideo()) return R.color.icon_bg_video;
        if (item.isPdf()) return R.color.icon_bg_pdf;
        if (item.isOfficeDoc()) return R.color.icon_bg_office;
        if (item.isApk()) return R.color.icon_bg_apk;
        return R.color.icon_bg_file;
    }
}
