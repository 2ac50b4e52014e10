/*
 * Feeds SkillItem rows to a RecyclerView through ListAdapter, which compares each newly submitted
 * list against the current one with DIFF_CALLBACK so only changed rows are rebound. Each row is
 * inflated from item_skill, and SkillViewHolder.bind fills it in one of two forms: catalogue
 * entries show stars, downloads and tags, while other skills show a coloured status line chosen by
 * a fixed order of checks. Tapping a row hands that row's SkillItem to the listener given to the
 * constructor.
 */
package com.melvoza.goclaw.ui.skills;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.SkillItem;

import java.util.Objects;

public class SkillAdapter extends ListAdapter<SkillItem, SkillAdapter.SkillViewHolder> {

    public interface OnSkillClickListener {
        void onSkillClick(SkillItem skill);
    }

    private final OnSkillClickListener listener;

    /**
     * Decides row identity and, for rows with the same identity, whether they need rebinding.
     */
    private static final DiffUtil.ItemCallback<SkillItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<SkillItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull SkillItem oldItem, @NonNull SkillItem newItem) {
            // Identity is skillKey, or slug when skillKey is null; two items with both null count
            // as the same row, since Objects.equals(null, null) is true.
            String keyA = oldItem.skillKey != null ? oldItem.skillKey : oldItem.slug;
            String keyB = newItem.skillKey != null ? newItem.skillKey : newItem.slug;
            return Objects.equals(keyA, keyB);
        }

        @Override
        public boolean areContentsTheSame(@NonNull SkillItem oldItem, @NonNull SkillItem newItem) {
            // Every field the row shows, or that picks its status line, is compared.
            return Objects.equals(oldItem.name, newItem.name)
                    && oldItem.stars == newItem.stars
                    && oldItem.eligible == newItem.eligible
                    && oldItem.disabled == newItem.disabled
                    && oldItem.downloads == newItem.downloads
                    && Objects.equals(oldItem.emoji, newItem.emoji)
                    && Objects.equals(oldItem.slug, newItem.slug)
                    && Objects.equals(oldItem.summary, newItem.summary)
                    && Objects.equals(oldItem.tags, newItem.tags)
                    && Objects.equals(oldItem.description, newItem.description)
                    && Objects.equals(oldItem.source, newItem.source)
                    && Objects.equals(oldItem.missing, newItem.missing)
                    && Objects.equals(oldItem.missingBins, newItem.missingBins)
                    && Objects.equals(oldItem.missingConfig, newItem.missingConfig)
                    && Objects.equals(oldItem.missingEnv, newItem.missingEnv)
                    && Objects.equals(oldItem.missingOs, newItem.missingOs);
        }
    };

    /**
     * The listener may be null; clicks are then ignored in bind.
     */
    public SkillAdapter(OnSkillClickListener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    @NonNull
    @Override
    public SkillViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_skill, parent, false);
        return new SkillViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SkillViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    class SkillViewHolder extends RecyclerView.ViewHolder {
        final TextView skillEmoji;
        final TextView skillName;
        final TextView skillDesc;
        final TextView skillStats;
        final TextView skillTags;

        /**
         * The child views are looked up once per holder and reused on every later bind.
         */
        SkillViewHolder(@NonNull View itemView) {
            super(itemView);
            skillEmoji = itemView.findViewById(R.id.skill_emoji);
            skillName = itemView.findViewById(R.id.skill_name);
            skillDesc = itemView.findViewById(R.id.skill_desc);
            skillStats = itemView.findViewById(R.id.skill_stats);
            skillTags = itemView.findViewById(R.id.skill_tags);
        }

        void bind(SkillItem item) {
            // Emoji
            String emoji = (item.emoji != null && !item.emoji.isEmpty()) ? item.emoji : "⚙";
            skillEmoji.setText(emoji);

            // Name
            skillName.setText(item.name != null ? item.name : item.slug);

            if (item.isCatalogue()) {
                skillDesc.setText(item.summary != null ? item.summary : "");
                // Example: 12 stars and 340 downloads read "★ 12  ↓ 340".
                skillStats.setText("★ " + item.stars + "  ↓ " + item.downloads);
                // The theme's colour, which skillName keeps, replaces a recycled status colour.
                skillStats.setTextColor(skillName.getTextColors());
                skillStats.setVisibility(View.VISIBLE);
                if (item.tags != null && !item.tags.isEmpty()) {
                    // Example: tags [git, cli] read "git · cli"; null or empty tags hide the view
                    // and its space.
                    skillTags.setText(String.join(" · ", item.tags));
                    skillTags.setVisibility(View.VISIBLE);
                } else {
                    skillTags.setVisibility(View.GONE);
                }
            } else {
                // Uses description first, then source, then an empty string.
                String desc = item.description != null ? item.description : (item.source != null ? item.source : "");
                skillDesc.setText(desc);
                // The branch order sets priority: a row that needs setup shows that even when
                // eligible, and one that is both eligible and disabled shows Active.
                if (item.needsSetup()) {
                    StringBuilder detail = new StringBuilder("● Setup needed");
                    if (item.missingEnv != null && !item.missingEnv.isEmpty()) {
                        // Example: missingEnv [A, B] reads "● Setup needed — A, B".
                        detail.append(" — ").append(String.join(", ", item.missingEnv));
                    }
                    skillStats.setText(detail.toString());
                    skillStats.setTextColor(0xFFFF9800);
                } else if (item.eligible) {
                    skillStats.setText("● Active");
                    skillStats.setTextColor(0xFF00E676);
                } else if (item.disabled) {
                    skillStats.setText("● Disabled");
                    skillStats.setTextColor(0xFF888888);
                } else if (item.missingBins != null && !item.missingBins.isEmpty()) {
                    skillStats.setText("● Requires: " + String.join(", ", item.missingBins));
                    skillStats.setTextColor(0xFF888888);
                } else if (item.missingOs != null && !item.missingOs.isEmpty()) {
                    skillStats.setText("● Requires " + String.join(", ", item.missingOs));
                    skillStats.setTextColor(0xFF888888);
                } else if (item.missing != null && !item.missing.isEmpty()) {
                    skillStats.setText("● Missing: " + String.join(", ", item.missing));
                    skillStats.setTextColor(0xFFFF9800);
                } else {
                    // Every branch sets a colour, so a recycled row never keeps the previous row's
                    // status colour.
                    skillStats.setText("");
                    skillStats.setTextColor(0xFF888888);
                }
                // Set in this branch as well, because a recycled holder may come from a catalogue
                // row whose tags were visible.
                skillStats.setVisibility(View.VISIBLE);
                skillTags.setVisibility(View.GONE);
            }

            // Set again on each bind so the click delivers the item now shown, not the one a
            // recycled view showed before.
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onSkillClick(item);
            });
        }
    }
}
