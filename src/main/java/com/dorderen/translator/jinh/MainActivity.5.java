package com.dorderen.translator.jinh;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.i.t;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import com.unity3d.ads.android.IUnityAdsListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity implements IUnityAdsListener {
    SharedPreferences prefs;
    SharedPreferences favoritePrefs;
    Context appContext;
    static boolean isQuestActive = false;
    static Runnable pendingRunnable;
    static String language;
    static boolean typeMode = false;
    static boolean alternateModeFlag = false;

    String outputText = "";
    String inputText = "";
    String errorMessage = null;
    final static String[] testDeviceIds = {"A8C0D3B4CED87DBEE5F8A0B2585E1373", "DUMMY #1", "DUMMY #2", "DUMMY #3"};
    static Handler mainHandler = new Handler();

    static boolean adsEnabled = true;


    FeedbackHelper feedbackHelper = new FeedbackHelper();


    private class MainNavigator {
        TtsSpeaker speaker = new TtsSpeaker();
        OtherOutputAnimator otherOutputAnimator = new OtherOutputAnimator();

        private class OtherOutputAnimator {
            final int offsetTop=32, offsetBottom=32;
            private void setOtherOutputVisible (boolean visibility) {
                // A null errorMessage always hides the panel, even when visibility is true.
                if (errorMessage == null || ! visibility) {
                    // The panel only hides when it is currently visible, so repeated hide calls do
                    // nothing.
                    if (findViewById2(R.id.output_other_wrap).getVisibility() == View.VISIBLE) {
                        findViewById2(R.id.output_other_wrap).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
                        // GONE is deferred until the fade-out finishes. Setting it right away
                        // would cut the fade short.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById2(R.id.output_other_wrap).setVisibility(View.GONE);
                                findViewById2(R.id.output_card).clearAnimation();
                            }
                        }, getResources().getInteger(R.integer.animation_time));
                        if (findViewById2(R.id.output_card).getVisibility() == View.VISIBLE) {
                            // The card slides up by the panel height plus offsetTop, ending where
                            // it will sit once the panel is gone.
                            TranslateAnimation animOutputCard = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, -(findViewById2(R.id.output_other_wrap).getHeight() + offsetTop));
                            animOutputCard.setDuration(getResources().getInteger(R.integer.animation_time));
                            animOutputCard.setInterpolator(new AccelerateDecelerateInterpolator());
                            findViewById2(R.id.output_card).startAnimation(animOutputCard);
                        }
                    }
                }
                else {
                    ((TextView)findViewById2(R.id.output_other)).setText(errorMessage);
                    if (findViewById2(R.id.output_other_wrap).getVisibility() != View.VISIBLE) {
                        findViewById2(R.id.output_other_wrap).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                        if (findViewById2(R.id.output_card).getVisibility() == View.VISIBLE) {
                            // The card starts offset upward by the panel height plus offsetTop and
                            // slides down to its resting place below the panel.
                            TranslateAnimation animOutputCard = new TranslateAnimation(0, 0, 0, 0, 0, -(findViewById2(R.id.output_other_wrap).getHeight() + offsetTop), 0, 0);
                            animOutputCard.setDuration(getResources().getInteger(R.integer.animation_time));
                            animOutputCard.setInterpolator(new AccelerateDecelerateInterpolator());
                            findViewById2(R.id.output_card).startAnimation(animOutputCard);
                        }
                    }
                    // This runs on every show call, so the error text is refreshed even when the
                    // panel is already visible.
                    findViewById2(R.id.output_other_wrap).setVisibility(View.VISIBLE);
                }
            }
        }

    }


    private class FavoritesController {
        RecyclerView favoriteList;
        FavoriteAdapter adapter;

        private class FavoriteItem {
            String output, dit, dah, input, language;
            boolean typeFlag;

            private FavoriteItem setOutput (String output) {
                this.output = output;
                return this;
            }

            private FavoriteItem setTypeFlag (boolean typeFlag) {
                this.typeFlag = typeFlag;
                return this;
            }

            private FavoriteItem setInput (String input) {
                this.input = input;
                return this;
            }

            private FavoriteItem setLanguage (String language) {
                this.language = language;
                return this;
            }

            private FavoriteItem setDit (String dit) {
                this.dit = dit;
                return this;
            }

            private FavoriteItem setDah (String dah) {
                this.dah = dah;
                return this;
            }

        }

        ArrayList<FavoriteItem> favorites = new ArrayList<>();

        private void loadFavorites () {
            favoritePrefs = getSharedPreferences("favorite", MODE_PRIVATE);
            int itemCount = favoritePrefs.getInt("itemCount",0);
            Log.d("jinh_favorite", "총 즐겨찾기 수: "+itemCount);

            // Stored keys run in reverse of list order
            if (itemCount > 0) {
                int i = 1;
                while (i <= itemCount) {
                    favorites.add( new FavoriteItem()
                            .setLanguage(favoritePrefs.getString("lang"+(itemCount-i), ""))
                            .setDit(favoritePrefs.getString("dit"+(itemCount-i), "·"))
                            .setDah(favoritePrefs.getString("dah"+(itemCount-i), "–"))
                            .setInput(favoritePrefs.getString("input"+(itemCount-i), ""))
                            .setOutput(favoritePrefs.getString("output"+(itemCount-i), ""))
                            .setTypeFlag(favoritePrefs.getBoolean("type"+(itemCount-i), true))
                        );

                    Log.d("jinh_favorite", (itemCount-i)+"번째 항목 생성");

                    i++;
                }
            }



            favoriteList = (RecyclerView) findViewById(R.id.output_favorite);
            adapter = new FavoriteAdapter(favorites);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

            favoriteList.setLayoutManager(mLayoutManager);
            favoriteList.setItemAnimator(new DefaultItemAnimator());
            favoriteList.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(appContext, R.drawable.system_list_divider_h), true));

            // With nested scrolling off, an enclosing scrolling parent handles the list's
            // scrolling.
            favoriteList.setNestedScrollingEnabled(false);
            favoriteList.setAdapter(adapter);

            SwipeMoveCallback swipeMoveCallback = new SwipeMoveCallback( adapter );
            ItemTouchHelper helper = new ItemTouchHelper( swipeMoveCallback );
            helper.attachToRecyclerView(favoriteList);

            findViewById2(R.id.button_favorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.addItem(0);
                    hideKeyboard();
                }
            });
        }

        class FavoriteAdapter extends RecyclerView.Adapter {


            private List<FavoriteItem> items;

            View insertedView;
            int insertedHeight;

            FavoriteAdapter(List<FavoriteItem> items) {
                this.items = items;
            }

            class FavoriteViewHolder extends RecyclerView.ViewHolder {
                View wrapView;
                TextView inputView, outputView;

                FavoriteViewHolder(View itemView) {
                    super(itemView);
                    wrapView = (View) itemView.findViewById(R.id.wrap);
                    outputView = (TextView) itemView.findViewById(R.id.output);
                    inputView = (TextView) itemView.findViewById(R.id.input);
                }
            }

            private void removeItem (int position) {
                items.remove(position);

                // Pinning the list's height to its current measured height keeps it from snapping
                // to the new size. animateHeight then shrinks it by one row's height.
                favoriteList.getLayoutParams().height = favoriteList.getMeasuredHeight();
                favoriteList.requestLayout();
                notifyItemRemoved(position);
                // The row height is read from the most recently inflated row. This assumes all
                // rows share one height.
                insertedHeight = insertedView.findViewById(R.id.wrap).getMeasuredHeight();
                feedbackHelper.animateHeight(favoriteList, getItemCount(), - insertedHeight, 150, 250);

                // Every key is rewritten after a removal, because each later item's key shifts
                // down by one. The old top key is left in storage but is never read, since
                // itemCount now stops below it.
                favoritePrefs.edit().putInt("itemCount", getItemCount()).apply();
                if (getItemCount() > 0) {
                    // index = count-1-i, key = i. With 3 items left, key 0 gets list item 2 and
                    // key 2 gets list item 0.
                    for (int i = 0; i < getItemCount(); i++) {
                        saveItem(getItemCount() - i - 1, i);
                    }
                }
                Log.d("jinh_favorite", "getItemCount(): "+getItemCount()+"|");
            }

            private void saveItem (int index, int position) {
                favoritePrefs.edit()
                        .putBoolean("type"+(position), items.get(index).typeFlag)
                        .putString("lang"+(position), items.get(index).language)
                        .putString("input"+(position), items.get(index).input)
                        .putString("output"+(position), items.get(index).output)
                        .putString("dit"+(position), items.get(index).dit)
                        .putString("dah"+(position), items.get(index).dah)
                        .apply();
            }

            private void addItem (int index) {
                int nowCount = adapter.getItemCount();
                String output = ((TextView) findViewById2(R.id.output)).getText().toString().trim();
                String input = inputText;
                String dit = prefs.getString("dit", "·");
                String dah = prefs.getString("dah", "–");
                favorites.add(index, new FavoriteItem()
                        .setInput(input)
                        .setOutput(output)
                        .setDit(dit)
                        .setDah(dah)
                        .setTypeFlag(alternateModeFlag)
                        .setLanguage(language != null ? language : "en")
                );

                // insertedView stays null until the first row is inflated. Without it there is no
                // row height to animate by, so the change is only announced.
                if (insertedView != null) {
                    favoriteList.getLayoutParams().height = favoriteList.getMeasuredHeight();
                    favoriteList.requestLayout();
                    notifyItemInserted(index);
                    insertedHeight = insertedView.findViewById(R.id.wrap).getMeasuredHeight();
                    feedbackHelper.animateHeight(favoriteList, getItemCount(), insertedHeight, 0, 250);

                }
                else { notifyItemInserted(index); }

                // The new count is written first. Under the reverse mapping, list index 0 of a
                // list of nowCount+1 items is key nowCount, so only that one key is written. The
                // caller always passes 0.
                favoritePrefs.edit().putInt("itemCount", (nowCount+1)).apply();
                saveItem(index, nowCount);

                Log.d("jinh_favorite", "added: "+favoritePrefs.getInt("itemCount", 0)+"|"+favoritePrefs.getString("dit"+nowCount, "")+"|"+favoritePrefs.getString("dah"+nowCount, "")+"|"+favoritePrefs.getString("input"+nowCount, "")+"|"+favoritePrefs.getString("output"+nowCount, "")+"|"+favoritePrefs.getString("lang"+nowCount, ""));


            }

            private void moveItem(int fromPosition, int toPosition) {
                // Adjacent swaps move one item and keep the relative order of all the others.
                // Moving 0 to 2 in [A,B,C] gives [B,C,A].
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(favorites, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(favorites, i, i - 1);
                    }
                }

                // After a move, all keys are rewritten from the new list order, using the same
                // reverse mapping as removeItem.
                for (int i = 0; i < getItemCount(); i++) {
                    saveItem(getItemCount() - i - 1, i);
                }

                adapter.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_output_favorite, parent, false);

                // Each newly inflated row is kept as the source for height animations.
                insertedView = view;

                return new FavoriteViewHolder(view);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                FavoriteViewHolder holder2 = (FavoriteViewHolder) holder;
                FavoriteItem item = items.get(position);
                holder2.inputView.setText(item.input);
                holder2.outputView.setText(item.output);
                holder2.wrapView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The mode is only switched when the saved flag differs from the current
                        // mode.
                        if (typeMode != item.typeFlag) {
                            if (item.typeFlag) {
                                switchToTypeMode();
                            }
                            else {
                                switchToAnalyzeMode();
                            }
                        }
                        language = item.language;
                        // The saved dit and dah symbols, and the language, are restored before the
                        // input text is set.
                        prefs.edit().putString("dit",item.dit).putString("dah",item.dah).apply();
                        ((EditText) findViewById2(R.id.input)).setText(item.input);
                        ((EditText) findViewById2(R.id.input)).setSelection(((EditText) findViewById2(R.id.input)).getText().toString().length());
                        Log.d("jinh_favorite", "recalled: "+holder2.getAdapterPosition()+"|"+item.dit+"|"+item.dah+"|"+item.input+"|"+item.output+"|"+item.language);
                    }
                });
            }
        }

        class DividerDecoration extends RecyclerView.ItemDecoration {

            private final int dividerWidth, dividerHeight;
            private final Drawable dividerDrawable, dividerDrawableAlt;
            private final boolean overlay;

            DividerDecoration(Drawable divider, boolean overlay) {
                this(divider, null, overlay);
            }

            DividerDecoration(Drawable dividerH, Drawable dividerV, boolean overlay) {
                dividerDrawable = dividerH;
                dividerDrawableAlt = dividerV;
                // A null drawable gives a size of 0, and a size of 0 turns that direction off in
                // onDraw.
                dividerHeight = (dividerDrawable != null) ? dividerDrawable.getIntrinsicHeight() : 0;
                dividerWidth = (dividerDrawableAlt != null) ? dividerDrawableAlt.getIntrinsicWidth() : 0;
                this.overlay = overlay;
            }


            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                final int count = parent.getChildCount();
                if (count == 0)
                    return;

                // In overlay mode adjacent items touch, so the gap must be under 1 px. Otherwise
                // the gap may be up to the divider size reserved in getItemOffsets.
                float minBottom = overlay ? 1 : dividerHeight + 1, minRight = overlay ? 1 : dividerWidth + 1;

                // The loop stops at count-1, so the last visible child gets no divider after it.
                for (int i = 0; i < count - 1; i++) {

                    View current = parent.getChildAt(i);
                    View next = parent.getChildAt(i + 1);

                    // Skip pairs where either item is hidden
                    if (current.getVisibility() != View.VISIBLE || next.getVisibility() != View.VISIBLE)
                        continue;

                    float curBottom = current.getBottom() + t.k(current),
                            nextTop = next.getTop() + t.k(next),
                            curRight = current.getRight() + t.j(current),
                            nextLeft = next.getLeft() + t.j(next);

                    // Pairs that are not actually adjacent, such as during an item animation, are
                    // skipped.
                    if (!((dividerHeight != 0 && Math.abs(nextTop - curBottom) < minBottom)
                            || (dividerWidth != 0 && Math.abs(nextLeft - curRight) < minRight))
                            )
                        continue;

                    // Only draw between items at the same elevation
                    if (!(Math.abs(t.p(current) + t.o(current) - (t.p(next) + t.o(next))) < 1))
                        continue;

                    // This averages the two values and scales the result to 0–255, with 0.5 added
                    // so the int cast rounds. Values 1 and 0.5 give 191.75, which casts to 191.
                    final float alpha = (t.e(current) + t.e(next)) * 127.5f + 0.5f;
                    // Adding 0.5 before the cast rounds non-negative values to the nearest pixel.
                    final int tx = (int) (t.j(current) + 0.5f), ty = (int) (t.k(current) + 0.5f);

                    if (dividerHeight != 0) {
                        final int left = current.getLeft(),
                                right = current.getRight(),
                                top = current.getBottom() - (overlay ? dividerHeight : 0),
                                bottom = top + dividerHeight;
                        dividerDrawable.setAlpha((int) alpha);
                        dividerDrawable.setBounds(left + tx, top + ty, right + tx, bottom + ty);
                        dividerDrawable.draw(c);
                    }

                    if (dividerWidth != 0) {
                        final int left = current.getRight() - (overlay ? dividerWidth : 0),
                                right = left + dividerWidth,
                                top = current.getTop(),
                                bottom = current.getBottom();
                        dividerDrawableAlt.setAlpha((int) alpha);
                        dividerDrawableAlt.setBounds(left + tx, top + ty, right + tx, bottom + ty);
                        dividerDrawableAlt.draw(c);
                    }
                }
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Overlay dividers draw over the items, so no extra space is reserved.
                if (overlay)
                    outRect.set(0, 0, 0, 0);
                else
                    outRect.set(0, 0, dividerWidth, dividerHeight);
            }
        }

        class SwipeMoveCallback extends ItemTouchHelper.SimpleCallback {

            private FavoriteAdapter adapter;

            SwipeMoveCallback(FavoriteAdapter adapter) {
                // Dragging up or down reorders items, and swiping left or right deletes one.
                super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                this.adapter = adapter;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
                int swipedPosition = vh.getAdapterPosition();

                adapter.removeItem(swipedPosition);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
                int fromPosition = vh.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                adapter.moveItem(fromPosition, toPosition);

                // The adapter has already been updated and notified inside moveItem.
                return false;
            }

        }
    }

    static public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A pending runnable is cancelled together with the quest flag, so it can no longer
            // fire after the notification.
            mainHandler.removeCallbacks(pendingRunnable);
            isQuestActive = false;
        }
    }
}
