/*
 * Shows a list of messages in a RecyclerView inside a SwipeRefreshLayout, with a text that
 * replaces the list when it is empty. The host calls setItems to build a fresh adapter, then
 * addItems to append further pages, and updateItem or deleteItem to reflect changes to single
 * messages. When a page is not the last one, the adapter appends a null placeholder as a footer
 * row. Binding that row shows a spinner and calls the load-more listener, which is expected to
 * answer with addItems; addItems then strips the placeholder and appends a new one only if still
 * needed. A refresh listener set before the view exists is stored and applied when the view is
 * built.
 */
package com.obrovio.core.activities.messaging;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.data.services.messages.Message;
import com.obrovio.utils.Regex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class InboxFragment extends Fragment {

    /**
     * Array last given to setItems. The adapter keeps its own reference, and ArrayUtils returns
     * new arrays, so the adapter's footer placeholder and later edits never show up here.
     */
    MessageWithCategoryItem[] mItems;

    TextView mTextEmptyList;
    OnItemClickListener mOnItemClickListener;
    OnLoadMoreClickListener mOnLoadMoreClickListener;
    /**
     * Holds the last refresh listener passed in; initScreen hands it to the
     * layout.
     */
    SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;

    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    float mCurrentDy = 0f;
    int mCount = 0;

    public InboxFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox, container, false);
        initScreen(view);
        return view;
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called from onCreateView, so every view field below is null until the fragment's view has
     * been created.
     */
    private void initScreen(View view)
    {
        recyclerView = view.findViewById(R.id.recycler_inbox);
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getActivity().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The divider decoration needs a context, so it is built here, once per created view.
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mTextEmptyList = view.findViewById(R.id.text_emptylist);
        mSwipeRefreshLayout = view.findViewById(R.id.layout_swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
    }

    /**
     * The flag goes straight to the adapter as hasFooter. Posting through runOnUiThread lets the
     * host call this from any thread, but the work is dropped silently when the fragment has no
     * activity.
     */
    private void loadList(final boolean isListComplete)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter is built on every call, so rows, footer state and bound views from
                // earlier calls are discarded.
                InboxAdapter adapter = new InboxAdapter(mItems, isListComplete);
                recyclerView.setAdapter(adapter);

                // Emptiness is judged on the array passed in, not on the adapter count, so the
                // footer placeholder alone never keeps the list visible.
                boolean isEmpty = mItems == null || mItems.length == 0;
                recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                mTextEmptyList.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Inverts the flag, so an incomplete list gets a footer. For example, 20 items with
     * isListComplete false give an adapter of 21 entries whose last entry is null.
     */
    public void setItems(MessageWithCategoryItem[] items, boolean isListComplete) {
        mItems = items;
        loadList(!isListComplete);
    }

    public void addItems(MessageWithCategoryItem[] items, boolean isListComplete) {
        ArrayUtils.addAll(mItems, items);
        // Only an adapter that already exists is extended; before setItems has run, nothing is
        // appended to the visible list.
        InboxAdapter adapter = (InboxAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.addItems(items, !isListComplete);
        }
    }

    /**
     * Re-binds the matching row without changing its data.
     */
    public void updateItem(long messageId) {
        InboxAdapter adapter = (InboxAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.updateItem(messageId);
        }
    }

    /**
     * Unlike the id overload, this one also stores the new message in the matching row before
     * re-binding it.
     */
    public void updateItem(Message message) {
        InboxAdapter adapter = (InboxAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.updateItem(message);
        }
    }

    public void deleteItem(long messageId) {
        InboxAdapter adapter = (InboxAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.deleteItem(messageId);
            // The count here includes the footer placeholder, so a list that still has a footer
            // stays visible even when no messages remain.
            if (adapter.getItemCount() == 0) {
                recyclerView.setVisibility(View.GONE);
                mTextEmptyList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Excludes the footer placeholder, so 20 messages plus a footer report 20; returns 0 before
     * any adapter exists.
     */
    public int getItemCount() {
        InboxAdapter adapter = (InboxAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            return adapter.getCount();
        }

        return 0;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnLoadMoreClickListener(OnLoadMoreClickListener listener) {
        this.mOnLoadMoreClickListener = listener;
    }

    /**
     * The listener is always stored for initScreen; with the view built, it also goes straight to
     * the layout.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mOnRefreshListener = listener;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(listener);
        }
    }

    /**
     * Does nothing before the view has been created.
     */
    public void setRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    public void scrollToTop() {
        this.recyclerView.scrollToPosition(0);
    }

    /**
     * Draws the line_divider drawable under every visible row, across the list's padded width.
     * Only onDrawOver is overridden, so no space is reserved and the line is painted over whatever
     * lies below the row.
     */
    private class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public SimpleDividerItemDecoration(Context context) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line starts just past the row's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    private void initSwipe() {
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();

                Log.d("onSwiped", String.valueOf(direction));
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {

                Log.d("onChildDraw", String.format(Locale.ENGLISH, "dX: %f, dY: %f, actionState: %d, isCurrentlyActive: %s",
                        dX, dY, actionState, String.valueOf(isCurrentlyActive)));

                // Get RecyclerView item from the ViewHolder
                View itemView = viewHolder.itemView;
                float revealWidth = dX;

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // Get RecyclerView item from the ViewHolder
                    itemView = viewHolder.itemView;

                    // Limit the swipe displacement to half the item width
                    float bottom = itemView.getBottom();
                    float top = itemView.getTop();
                    float right = itemView.getWidth() / 2f;
                    if (dX > right)
                        dX = right;
                    revealWidth = dX;

                    if (dX > 0) {
                        drawBackground(itemView, c, Color.BLUE);
                        drawIcon(itemView, c, R.drawable.ic_delete_white_24dp, 100f, 50f);
                    }
                }

                super.onChildDraw(c, recyclerView, viewHolder, revealWidth, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void drawBackground(View itemView, Canvas canvas, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        float left = itemView.getLeft();
        float top = itemView.getTop();
        float right = itemView.getRight();
        float bottom = itemView.getBottom();
        RectF backgroundRect = new RectF(left, top, right, bottom);
        canvas.drawRect(backgroundRect, paint);
    }

    // Method used when swiping Left to Right
    private void drawIcon(View itemView, Canvas canvas, int drawable, float left, float topOffset) {
        Paint paint = new Paint();

        Bitmap icon = BitmapFactory.decodeResource(getResources(), drawable);

        float top = itemView.getTop() + topOffset;
        float bottom = top + icon.getHeight();
        float right = left + icon.getWidth();
        RectF iconDest = new RectF(left, top, right, bottom);

        canvas.drawBitmap(icon, null, iconDest, paint);
    }

    /**
     * Owns its own copy of the item array. While mWithFooter is true, its last entry is the null
     * placeholder that is bound as the loading row.
     */
    class InboxAdapter extends RecyclerView.Adapter<InboxViewHolder> {
        MessageWithCategoryItem[] mItems;
        boolean mWithFooter = false;

        public InboxAdapter(MessageWithCategoryItem[] items) {
            mItems = items;
        }

        public InboxAdapter(MessageWithCategoryItem[] items, boolean hasFooter) {
            mItems = items;
            mWithFooter = hasFooter;
            if (hasFooter) {
                // ArrayUtils.add returns a new array one longer, with null at the end as the
                // footer.
                add(null);
            }
        }

        @Override
        public InboxViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_inbox, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time rather than captured at creation, so
                    // it stays right after rows are inserted or removed and the view is recycled.
                    int position = ((RecyclerView)parent).getChildAdapterPosition(v);
                    if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION
                            && mItems[position] != null) {
                        mOnItemClickListener.onItemClick(mItems[position]);
                    }
                }
            });

            return new InboxViewHolder(view);
        }

        @Override
        public void onBindViewHolder(InboxViewHolder holder, int position) {
            // The footer is recognised only by being the last position while mWithFooter is set.
            // The load-more listener fires every time this row is bound, such as when it scrolls
            // into view or after notifyDataSetChanged, not on a tap.
            if (mWithFooter && position == (mItems.length - 1)) {
                holder.textSource.setVisibility(View.GONE);
                holder.textSubject.setVisibility(View.GONE);
                holder.textDate.setVisibility(View.GONE);
                holder.viewCategory.setVisibility(View.GONE);
                holder.progressLoadMore.setVisibility(View.VISIBLE);

                // MULTIPLY with black tints the spinner's indeterminate drawable dark.
                holder.progressLoadMore.getIndeterminateDrawable().setColorFilter(
                        Color.BLACK, PorterDuff.Mode.MULTIPLY);

                if (mOnLoadMoreClickListener != null) {
                    mOnLoadMoreClickListener.onClick();
                }
            } else {
                // Views are recycled, so each branch sets every child's visibility and text style
                // explicitly; skipping one would leave state from an earlier row.
                MessageWithCategoryItem item = mItems[position];
                if (item != null) {
                    holder.textSource.setVisibility(View.VISIBLE);
                    holder.textSubject.setVisibility(View.VISIBLE);
                    holder.textDate.setVisibility(View.VISIBLE);
                    holder.viewCategory.setVisibility(View.VISIBLE);
                    holder.progressLoadMore.setVisibility(View.GONE);

                    // Messages not yet downloaded are drawn bold; downloaded ones use the normal
                    // style.
                    if (item.isDownloaded()) {
                        holder.setNormalTexts();
                    } else {
                        holder.setBoldBlackTexts();
                    }

                    holder.textSource.setText(item.getUserName());
                    holder.textSubject.setText(item.getSubject());
                    holder.textDate.setText(getDateString(item.getTimestamp()));

                    // The stored color has no leading '#'; for example "FF0000" becomes "#FF0000",
                    // which Color.parseColor reads as opaque red.
                    int categoryColor = Color.parseColor("#" + item.getCategoryColor());
                    holder.viewCategory.setBackgroundColor(categoryColor);
                } else {
                    // Any null entry other than the footer is bound as a row with every child
                    // hidden.
                    Log.d("item", String.valueOf(position));
                    holder.textSource.setVisibility(View.GONE);
                    holder.textSubject.setVisibility(View.GONE);
                    holder.textDate.setVisibility(View.GONE);
                    holder.viewCategory.setVisibility(View.GONE);
                    holder.progressLoadMore.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts the footer placeholder as a row.
            return mItems != null ? mItems.length : 0;
        }

        /**
         * Linear scan that skips null entries, so it never matches the footer, and stops at the
         * first matching id.
         */
        public void updateItem(long messageId) {
            if (mItems != null && mItems.length > 0) {
                for (int i = 0; i < mItems.length; i++) {
                    MessageWithCategoryItem item = mItems[i];

                    if (item != null && item.getId() == messageId) {
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        public void updateItem(Message message) {
            if (mItems != null && mItems.length > 0) {
                for (int i = 0; i < mItems.length; i++) {
                    MessageWithCategoryItem item = mItems[i];

                    if (item != null && item.getId() == message.getId()) {
                        // The existing item object is updated in place, so only this row needs
                        // re-binding.
                        mItems[i].setMessage(message);
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        public void deleteItem(long messageId) {
            if (mItems != null && mItems.length > 0) {
                for (int i = 0, m = mItems.length; i < m; i++) {
                    MessageWithCategoryItem item = mItems[i];

                    if (item != null && item.getId() == messageId) {
                        // The array is shrunk before the notification so that getItemCount already
                        // matches when RecyclerView runs the removal animation.
                        remove(i);
                        notifyItemRemoved(i);
                        break;
                    }
                }
            }
        }

        /**
         * Example: 20 items plus a footer (21 entries) and a page of 20 with hasFooter false: the
         * footer is removed (20), the page is appended (40) and no placeholder is added, so
         * getCount gives 40.
         */
        public void addItems(MessageWithCategoryItem[] items, boolean hasFooter) {
            if (mItems == null) {
                // Starts from an empty array so the last-entry check below can index safely.
                mItems = new MessageWithCategoryItem[0];
            }

            // Drop the trailing footer placeholder before appending
            if (mItems.length > 0 && mItems[mItems.length - 1] == null) {
                remove(mItems.length - 1);
            }
            addAll(items);
            if (hasFooter) {
                add(null);
            }
            mWithFooter = hasFooter;
            // Re-binds every row; if a new footer is visible it is bound again and asks for the
            // next page.
            notifyDataSetChanged();
        }

        public int getCount() {
            // Subtracts one for the placeholder; for example 21 entries with a footer give 20.
            return mWithFooter ? (getItemCount() - 1) : getItemCount();
        }

        /**
         * Each helper below replaces mItems with the new array that ArrayUtils returns, so no
         * other holder of the old array sees the change.
         */
        private void addAll(MessageWithCategoryItem[] items) {
            mItems = ArrayUtils.addAll(mItems, items);
        }

        private void add(MessageWithCategoryItem item) {
            mItems = ArrayUtils.add(mItems != null ? mItems : new MessageWithCategoryItem[0], item);
        }

        private void remove(int index) {
            mItems = ArrayUtils.remove(mItems, index);
        }


        /**
         * Parses a "dd/MM/yyyy HH:mm:ss" timestamp, with optional 1-3 fraction digits. It
         * reformats the value with the time part of the LanguageManager mask when it falls on
         * today's date and with the date part otherwise. A string that cannot be parsed is
         * returned unchanged.
         */
        private String getDateString(String date) {

            SimpleDateFormat sdf;

            // The fractional-seconds pattern is chosen only when the input really has a dot and
            // 1-3 digits after the seconds; otherwise the plain pattern is used.
            if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$", date)) {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
            } else {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            }

            try {
                Date entityDate = sdf.parse(date);

                Calendar dateNow = Calendar.getInstance();
                Calendar entityCalendar = Calendar.getInstance();
                entityCalendar.setTime(entityDate);

                String format = LanguageManager.getDateTimeMask();

                // Mask is "<date pattern> <time pattern>"; today's messages show only the time
                String[] formats = format.split(" ");

                // Same day means equal YEAR and DAY_OF_YEAR in the default time zone; the same
                // calendar day in another year falls to the date branch.
                if (entityCalendar.get(Calendar.YEAR) == dateNow.get(Calendar.YEAR)
                        && entityCalendar.get(Calendar.DAY_OF_YEAR) == dateNow.get(Calendar.DAY_OF_YEAR)) {
                    // The parser is reused and re-patterned for output; for a mask such as
                    // "dd/MM/yyyy HH:mm", index 1 is "HH:mm" and index 0 is "dd/MM/yyyy".
                    sdf.applyPattern(formats[1]);
                    date = sdf.format(entityCalendar.getTime());
                } else {
                    sdf.applyPattern(formats[0]);
                    date = sdf.format(entityCalendar.getTime());
                }
            } catch (ParseException ex) {
            }

            return date;
        }
    }

    /**
     * Looks up the row's child views once, so binding does not search the layout again.
     */
    class InboxViewHolder extends RecyclerView.ViewHolder {
        TextView textSource;
        TextView textSubject;
        View viewCategory;
        TextView textDate;
        ProgressBar progressLoadMore;

        public InboxViewHolder(View itemView) {
            super(itemView);
            textSource = itemView.findViewById(R.id.text_source);
            textSubject = itemView.findViewById(R.id.text_subject);
            viewCategory = itemView.findViewById(R.id.view_category);
            textDate = itemView.findViewById(R.id.text_date);
            progressLoadMore = itemView.findViewById(R.id.progress_load_more);
        }

        public void setBoldBlackTexts() {
            setTextsAppearance(R.style.MessageItem_Bold);
        }

        public void setNormalTexts() {
            setTextsAppearance(R.style.MessageItem_Normal);
        }

        /**
         * The same style resource is applied to all three texts using the fragment's context, so a
         * re-bound row's sender, subject and date always match.
         */
        private void setTextsAppearance(int resId) {
            Context context = getContext();
            textSource.setTextAppearance(context, resId);
            textSubject.setTextAppearance(context, resId);
            textDate.setTextAppearance(context, resId);
        }
    }

    /**
     * Runs the task on the activity's UI thread, and drops it without notice when the fragment is
     * not attached.
     */
    private void runOnUiThread(Runnable r) {
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * Receives the array entry at the tapped position.
     */
    public interface OnItemClickListener {
        void onItemClick(MessageWithCategoryItem item);
    }

    /**
     * Invoked when the footer row is bound, not from a tap; the implementer should fetch the next
     * page and pass it to addItems.
     */
    public interface OnLoadMoreClickListener {
        void onClick();
    }
}
