/*
 * Shows a fixed title row followed by one row per SignatureDetailEntryItem, each with a title
 * string resource, an info text and an optional status icon. The submitted list is offset by one:
 * getItemCount adds the title row, getItemViewType returns TYPE_TITLE only for position 0, and
 * onBindViewHolder reads the item at position minus one. onCreateViewHolder picks the holder class
 * from the view type. Only DetailViewHolder is bound with data, so the title row shows just what
 * its layout inflates.
 */
package com.selvivex.sign.plugin.result.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selvivex.sign.plugin.databinding.ItemCheckDetailBinding
import com.selvivex.sign.plugin.databinding.ItemCheckDetailTitleBinding

/**
 * View-type ids that getItemViewType returns and onCreateViewHolder switches on; any id other than
 * TYPE_TITLE creates a detail row.
 */
private const val TYPE_TITLE = 0
private const val TYPE_SIGNATURE_DETAIL = 1

class SignatureDetailAdapter : ListAdapter<SignatureDetailEntryItem, SignatureDetailAdapter.ViewHolder>(object : DiffUtil.ItemCallback<SignatureDetailEntryItem>() {
    override fun areItemsTheSame(oldItem: SignatureDetailEntryItem, newItem: SignatureDetailEntryItem) = oldItem == newItem

    override fun areContentsTheSame(oldItem: SignatureDetailEntryItem, newItem: SignatureDetailEntryItem) = oldItem == newItem
}) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> ViewHolder.TitleViewHolder(ItemCheckDetailTitleBinding.inflate(LayoutInflater.from(parent.context)))
            else -> ViewHolder.DetailViewHolder(ItemCheckDetailBinding.inflate(LayoutInflater.from(parent.context)))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position 0 is the title row, so list items are shifted by one
        if (getItemViewType(position) == TYPE_SIGNATURE_DETAIL) {
            (holder as ViewHolder.DetailViewHolder).bind(getItem(position - 1))
        }
    }

    override fun getItemCount(): Int {
        // A list of three items gives 4 here, and an empty list still yields the single title row.
        return super.getItemCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_TITLE
        } else TYPE_SIGNATURE_DETAIL
    }

    // The private constructor limits subclasses to the two holders nested here, so every holder is
    // either a title row or a detail row.
    abstract class ViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view) {
        class TitleViewHolder(private val binding: ItemCheckDetailTitleBinding) : ViewHolder(binding.root)

        class DetailViewHolder(private val binding: ItemCheckDetailBinding) : ViewHolder(binding.root) {

            fun bind(item: SignatureDetailEntryItem) {
                binding.tvTitle.setText(item.titleRes)
                binding.tvInfo.text = item.signatureDetailEntry.info
                // Visibility is set on every bind because holders are recycled, and a row without
                // an icon must hide the icon left over from a previous item.
                binding.ivStatus.isVisible = item.showIcon
                if (item.showIcon) {
                    binding.ivStatus.setImageDrawable(ContextCompat.getDrawable(itemView.context, item.signatureDetailEntry.verificationCategory.iconDetail))
                }
            }
        }
    }
}
