/*
 * Feeds an ExpandableListView with books as groups and each book's chapters as children, reading
 * two caller-owned lists that must stay index-paired: entry i of the chapter lists belongs to book
 * i. Group rows are recycled through a ViewHolder kept in the view tag and show the cover and
 * bracketed title. When the four-argument constructor turns deletion on, each row also carries a
 * button that asks FavoriteApi to remove the book from favorites. On success the book and its
 * chapter list are dropped at the same index and the list is refreshed.
 */
package cn.elrotia.gaoshou.modules.book;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.FavoriteApi;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserManager;

import java.util.List;

public class BookAdapter extends BaseExpandableListAdapter {
    private boolean showDelete = false;
    private Context context;
    /**
     * Stored by reference, not copied, so changes the caller makes to either list show up after
     * notifyDataSetChanged.
     */
    private final List<List<Chapter>> chapterLists;
    private final List<Book> books;

    public BookAdapter(Context context, @NonNull List<Book> group, @NonNull List<List<Chapter>> child, boolean showDelete) {
        this.context = context;
        this.books = group;
        this.chapterLists = child;
        this.showDelete = showDelete;
    }

    public BookAdapter(Context context, @NonNull List<Book> group, @NonNull List<List<Chapter>> child) {
        this(context, group, child, false);
    }

    public Chapter getChapter(int groupPosition, int childPosition) {
        List<Chapter> chapters = chapterLists.get(groupPosition);
        // A null or empty chapter list gives null, which getChildView turns into a row with blank
        // text.
        return (chapters != null && chapters.size() > 0) ? chapters.get(childPosition) : null;
    }

    public Book getBook(int groupPosition) {
        return books.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return books.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A book whose chapters have not been loaded has an empty list here, so its group shows no
        // children.
        return chapterLists.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getBook(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChapter(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which move when a book is removed, so they are declared
        // unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Book book = getBook(groupPosition);
        ViewHolder holder;

        // Only a fresh row is inflated and looked up; a recycled row gets its views back from the
        // tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.lv_book_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_book);
            holder.name = (TextView) convertView.findViewById(R.id.tv_book_name);

            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.book_delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserManager.getInstance().loadBookCover(book.imgUrl, holder.icon);
        // For example, a bookName of "abc" is shown as "《abc》".
        holder.name.setText(String.format("《%s》", book.bookName));
        // The listener is set on every bind, so a recycled row deletes the book it currently
        // shows; with showDelete false the button keeps whatever visibility the layout gives it.
        if (showDelete) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new DeleteClickListener(book));
        }
        return convertView;
    }


    /**
     * Holds the Book rather than its position, because positions shift after removals; the index
     * is looked up only when the reply arrives.
     */
    class DeleteClickListener implements View.OnClickListener {
        Book book;

        DeleteClickListener(Book book) {
            this.book = book;
        }

        @Override
        public void onClick(View v) {
            FavoriteApi.removeBookCollect(String.valueOf(book.id), new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    if (result) {
                        synchronized (BookAdapter.this.books) {
                            // Book does not override equals, so this finds that exact object; -1
                            // means it is already gone, for instance after a second click, and
                            // both lists are left as they are.
                            int index = books.indexOf(book);
                            if (index >= 0) {
                                books.remove(index);
                                // Removing at the same index from both lists keeps book i paired
                                // with chapter list i.
                                chapterLists.remove(index);
                                notifyDataSetChanged();
                            }
                        }
                        ToastUtil.showToastRes(context, R.string.fav_delete_book_success);
                    } else {
                        ToastUtil.showToastRes(context, R.string.fav_delete_book_fail);
                    }
                }
            });
        }
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
        ImageButton deleteButton;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Chapter chapter = getChapter(groupPosition, childPosition);
        // A new row is inflated on every call; convertView is not reused here.
        View view = View.inflate(context, R.layout.text_item, null);

        TextView tv_child = (TextView) view.findViewById(R.id.tv_child);
        if (chapter != null) {
            tv_child.setText(chapter.chapterName);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for the list's child-click listener to receive taps.
        return true;
    }
}
