/*
 * Backs an ExpandableListView with one group for each entry of titles and one child for each
 * string that rows maps that title to. Every call finds the title again by its position, so rows
 * must hold a list for each title, or getValue throws NoSuchElementException. Group rows use the
 * platform simple_expandable_list_item_1 layout and child rows use quickcalend_row. A convertView
 * that is passed in is reused instead of inflated.
 */
package com.fenvotro.quickcalend

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

/**
 * One group per title, one row per entry of that title, each row in quickcalend_row.
 */
class CustomExpandableListAdapter(
        private val context: Context,
        private val titles: List<String>,
        private val rows: HashMap<String, ArrayList<String>>
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = titles.size

    override fun getChildrenCount(groupPosition: Int): Int = rows.getValue(titles[groupPosition]).size

    override fun getGroup(groupPosition: Int): Any = titles[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any =
            rows.getValue(titles[groupPosition])[childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids are only positions within their group, so the same id appears in every group.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    /**
     * Ids follow positions and change when the lists change, so they are declared unstable.
     */
    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
                .inflate(android.R.layout.simple_expandable_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = titles[groupPosition]
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                              convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.quickcalend_row, parent, false)
        // getChild returns Any, and the cast holds because rows carries only Strings.
        view.findViewById<TextView>(R.id.card_title).text = getChild(groupPosition, childPosition) as String
        return view
    }
}
