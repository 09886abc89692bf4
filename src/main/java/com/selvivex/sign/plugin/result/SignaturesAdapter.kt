/*
 * Displays a list of SignatureInfo entries as rows, each showing a status icon and an underlined
 * signer name. Items are submitted through ListAdapter, which diffs the old and new lists using
 * plain equality. onCreateViewHolder inflates each row through ViewHolder.from, and
 * onBindViewHolder passes each item with the current onClick callback to ViewHolder.bind, which
 * fills the views and sets the row's click listener.
 */
package com.selvivex.sign.plugin.result

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selvivex.sign.plugin.databinding.ListItemSignerBinding
import com.selvivex.sign.plugin.result.model.SignatureInfo

class SignaturesAdapter : ListAdapter<SignatureInfo, SignaturesAdapter.ViewHolder>(object : DiffUtil.ItemCallback<SignatureInfo>() {
    /**
     * Items are matched by full equality, so an item whose fields change is treated as a removal
     * plus an insertion rather than an in-place update.
     */
    override fun areItemsTheSame(oldItem: SignatureInfo, newItem: SignatureInfo) = oldItem == newItem

    override fun areContentsTheSame(oldItem: SignatureInfo, newItem: SignatureInfo) = oldItem == newItem
}) {

    // Read at bind time, so replacing it affects only rows bound afterwards; rows already on
    // screen keep the previous callback until they are rebound.
    var onClick: (SignatureInfo) -> Unit = {}

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, onClick)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder.from(parent)
    }

    class ViewHolder private constructor(val binding: ListItemSignerBinding) : RecyclerView.ViewHolder(binding.root) {
        companion object {
            fun from(parent: ViewGroup): ViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding: ListItemSignerBinding =
                    ListItemSignerBinding.inflate(layoutInflater, parent, false)
                return ViewHolder(binding)
            }
        }

        fun bind(item: SignatureInfo, onClick: (SignatureInfo) -> Unit) {
            binding.ivStatus.setImageDrawable(ContextCompat.getDrawable(itemView.context, item.verificationCategory.icon))
            // OR-ing keeps the view's existing paint flags while adding the underline, so setting
            // it again on a recycled row leaves the flags unchanged.
            binding.tvSignerName.paintFlags =
                binding.tvSignerName.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            binding.tvSignerName.text = item.CN

            // The listener captures this row's item, so a recycled holder gets a fresh listener on
            // every bind and never reports the item it showed before.
            itemView.setOnClickListener {
                onClick(item)
            }
        }
    }
}
