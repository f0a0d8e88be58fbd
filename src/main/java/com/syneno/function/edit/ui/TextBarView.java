/*
 * A text-editing toolbar: two tabs switch between a font list and a color list, a style button
 * cycles four text/background styles, and a full-screen popup window holds the edit field. Every
 * choice leaves through TextBarListener: color taps and style cycling pass through dispatchStyle
 * to onStyleChanged, font taps pass through download and unzip to applyFont and onFontChanged, and
 * the popup's confirm and cancel buttons send onTextChanged or onTextCleared. styleIndex and
 * selectedColor are the shared state that dispatchStyle combines. init must follow inflation, and
 * the popup is built on the first showInputPopup and reused afterwards.
 */
package com.syneno.function.edit.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.absbase.utils.ToastUtils;
import com.syneno.R;
import com.syneno.config.AppConstants;
import com.syneno.download.DownloadCallback;
import com.syneno.download.DownloadManager;
import com.syneno.download.DownloadRequest;
import com.syneno.download.DownloadResult;
import com.syneno.stats.EventLogger;
import com.syneno.function.effect.EffectImageLoader;
import com.syneno.function.store.EffectBean;
import com.syneno.function.store.StoreManager;
import com.syneno.ui.ItemClickBinder;
import com.syneno.ui.font.ColorListAdapter;
import com.syneno.ui.font.FontListAdapter;
import com.syneno.ui.font.FontListItem;
import com.syneno.ui.view.BottomTabView;
import com.syneno.ui.view.HorizontalRecyclerView;
import com.syneno.ui.view.MultiToggleImageButton;
import com.syneno.utils.FileUtils;
import com.syneno.utils.KeyboardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class TextBarView extends RelativeLayout implements View.OnClickListener, ItemClickBinder.ItemClickListener {
    private static final String TAG = "TextBarView";
    private BottomTabView tabView;

    private FontListAdapter fontAdapter;
    private ColorListAdapter colorAdapter;
    private HorizontalRecyclerView fontRecycler;
    private HorizontalRecyclerView colorRecycler;

    private ArrayList<BottomTabView.TabItem> tabItems;
    private BottomTabView.TabItem colorTab;
    private BottomTabView.TabItem fontTab;

    private RelativeLayout popupLayout;
    private View cancelButton;
    private View confirmButton;
    public CustomEditText editText;
    private WindowManager.LayoutParams popupParams;
    private WindowManager windowManager;
    /**
     * Last removal scheduled by dismissPopup; kept so showInputPopup can cancel it.
     */
    private Runnable pendingDismiss;
    private TextBarListener textListener;

    private MultiToggleImageButton styleButton;
    /**
     * Picks one of the four text/background pairs built in dispatchStyle; onClick advances it
     * modulo 4.
     */
    private int styleIndex = 0;
    /**
     * Color last chosen from the color list; white until a color tap replaces it.
     */
    private int selectedColor = Color.WHITE;
    private int accentColor;
    private Context context;

    /**
     * Downloaded font zips land in downloadDir, are copied into fontDir, and are unzipped from
     * there into unzipDir.
     */
    private String downloadDir = AppConstants.FONT_DOWNLOAD_PATH;
    private String fontDir = AppConstants.FONT_PATH;
    private String unzipDir = AppConstants.FONT_UNZIP_PATH;

    public interface TextBarListener {
        void onTextCleared();

        void onStyleChanged(int textColor, int backgroundColor, int position, int styleIndex);

        void onFontChanged(Typeface typeface, String pkgName);

        void onTextChanged(String text);
    }

    /**
     * Child views are not looked up here; init does that after inflation.
     */
    public TextBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TextBarView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Must run before clearState, setStyle or any click, because those use the adapters
     * and recyclers without null checks.
     */
    public void init() {
        initViews();
    }

    /**
     * Looks up children by id, so the layout must already contain them. The font tab is added
     * first, so both setChecked(0) and the closing showTab open the font list.
     */
    private void initViews() {
        accentColor = getResources().getColor(R.color.accent_color);

        tabView = findViewById(R.id.tab_layout);
        tabView.setItemLayoutId(R.layout.item_bottom_tab);
        tabView.setImageViewHighlight(true);
        tabView.setDividerVisibility(View.GONE);
        tabView.setOnItemClickListener(new BottomTabView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int tabIndex, BottomTabView.TabItem item) {
                showTab(item);
            }
        });
        tabItems = new ArrayList<>();
        fontTab = new BottomTabView.TabItem(R.drawable.gird_icon_fonts);
        tabItems.add(fontTab);
        colorTab = new BottomTabView.TabItem(R.drawable.gird_icon_background);
        tabItems.add(colorTab);
        tabView.setData(tabItems);
        tabView.setChecked(0);

        colorRecycler = findViewById(R.id.graffito_popup_brushes_colors);
        colorAdapter = new ColorListAdapter();
        // The int array is boxed into a list because the color adapter takes Integer items; list
        // position equals array index.
        int[] textColors = getResources().getIntArray(R.array.colors);
        ArrayList<Integer> colorList = new ArrayList<>();
        for (int i : textColors) {
            colorList.add(i);
        }
        colorAdapter.setItems(colorList);
        colorRecycler.setAdapter(colorAdapter);
        // Both binders report to this view, and onItemClick tells the two recyclers apart by
        // identity.
        ItemClickBinder colorBinder = new ItemClickBinder(colorRecycler, colorAdapter);
        colorBinder.setItemClickListener(this);
        colorAdapter.setItemClickBinder(colorBinder);

        fontRecycler = findViewById(R.id.fontlistview);
        fontAdapter = new FontListAdapter();
        fontAdapter.setItems(EffectImageLoader.getInstance().getFontList());
        fontRecycler.setAdapter(fontAdapter);
        ItemClickBinder fontBinder = new ItemClickBinder(fontRecycler, fontAdapter);
        fontBinder.setItemClickListener(this);
        fontAdapter.setItemClickBinder(fontBinder);

        styleButton = findViewById(R.id.text_style);
        // Four state colors, one per styleIndex value that onClick cycles through.
        styleButton.setStateColors(new int[]{
                R.color.edit_font_bg_color_1,
                R.color.edit_font_bg_color_2,
                R.color.edit_font_bg_color_3,
                R.color.edit_font_bg_color_4,
        });
        styleButton.setOnClickListener(this);

        showTab(tabItems.get(0));
    }

    /**
     * Compares by identity with the two stored tabs; any other item leaves visibility unchanged.
     */
    private void showTab(BottomTabView.TabItem item) {
        if (item == colorTab) {
            colorRecycler.setVisibility(VISIBLE);
            fontRecycler.setVisibility(GONE);
        } else if (item == fontTab) {
            colorRecycler.setVisibility(GONE);
            fontRecycler.setVisibility(VISIBLE);
        }
    }

    /**
     * Builds the popup view and window params only on the first call and reuses them after. Null
     * text becomes empty, and the cursor is placed after the last character.
     */
    public void showInputPopup(String text) {
        if (windowManager == null) {
            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        if (popupLayout == null) {
            popupLayout = (RelativeLayout) LayoutInflater.from(context).
                    inflate(R.layout.picture_text_shade_layout, null, false);
            cancelButton = popupLayout.findViewById(R.id.cancel);
            confirmButton = popupLayout.findViewById(R.id.confirm);
            editText = popupLayout.findViewById(R.id.edit_text);
            editText.requestFocus();
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            // Also attached to the popup root; a click on a view whose id is neither cancel nor
            // confirm does nothing.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.cancel) {
                        // Cancel notifies the listener first, and hides the keyboard and dismisses
                        // only if the popup is still attached.
                        if (textListener != null) {
                            textListener.onTextCleared();
                        }
                        if (popupLayout.getParent() != null) {
                            setKeyboardShown(false);
                            dismissPopup();
                        }
                    } else if (view.getId() == R.id.confirm) {
                        // Confirm hands over the whole field text, then hides the keyboard even if
                        // the popup is already detached.
                        if (textListener != null) {
                            textListener.onTextChanged(editText.getText().toString());
                        }
                        setKeyboardShown(false);
                        if (popupLayout.getParent() != null) {
                            dismissPopup();
                        }
                    }
                }
            };
            cancelButton.setOnClickListener(listener);
            confirmButton.setOnClickListener(listener);
            popupLayout.setOnClickListener(listener);
        }
        if (popupParams == null) {
            popupParams = new WindowManager.LayoutParams();
            // An application-level window over the whole screen; FLAG_NOT_TOUCH_MODAL lets touches
            // outside its bounds reach windows behind it.
            popupParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            popupParams.format = PixelFormat.RGBA_8888;
            popupParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            popupParams.gravity = Gravity.LEFT | Gravity.TOP;
            popupParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            popupParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            popupParams.alpha = 1.0f;
            // STATE_HIDDEN stops the keyboard opening on window focus, so setKeyboardShown(true)
            // at the end opens it explicitly; ADJUST_RESIZE shrinks the window to fit above the
            // keyboard.
            popupParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        }
        if (text == null) {
            text = "";
        }
        editText.setText(text);
        editText.setSelection(text.length());

        // A removal still pending from a dismiss in the last 200 ms is dropped, so the popup stays.
        removeCallbacks(pendingDismiss);
        // Adding only when detached keeps a repeat call while the popup is shown from adding the
        // same view twice.
        if (popupLayout.getParent() == null) {
            windowManager.addView(popupLayout, popupParams);
        }
        setKeyboardShown(true);
    }


    /**
     * Does nothing until showInputPopup has created the field. Focus is requested for both showing
     * and hiding, and the keyboard calls use the application context from ContextHolder.
     */
    public void setKeyboardShown(boolean isShow) {
        if (editText == null) return;
        editText.requestFocus();
        if (isShow) {
            KeyboardUtils.showKeyboard(com.android.absbase.ContextHolder.getContext(), editText);
        } else {
            KeyboardUtils.hideKeyboard(com.android.absbase.ContextHolder.getContext(), editText);
        }
    }

    /**
     * Window attachment is the editing state; false before the first showInputPopup because
     * popupLayout is still null.
     */
    public boolean isEditing() {
        return popupLayout != null && popupLayout.getParent() != null;
    }

    /**
     * false hides the keyboard and removes the popup as cancel does, without telling the
     * listener; true shows the popup again with the current text.
     */
    public void setEditing(boolean editing) {
        if (editing) {
            // Before the popup exists editText is null, so the popup opens empty.
            showInputPopup(editText == null ? null : editText.getText().toString());
        } else if (isEditing()) {
            setKeyboardShown(false);
            dismissPopup();
        }
    }

    /**
     * Removal runs 200 ms later, so isEditing stays true for that interval. A showInputPopup
     * call in that gap keeps the view attached and drops the pending removal. Any exception
     * from removeView, such as the view no longer being attached, is swallowed.
     */
    private void dismissPopup() {
        postDelayed(pendingDismiss = new Runnable() {
            @Override
            public void run() {
                try {
                    if (windowManager != null) {
                        windowManager.removeView(popupLayout);
                    }
                } catch (Exception e) {
                }
            }
        }, 200);
    }

    /**
     * position is the tapped color's index, or -1 when the style button triggered the call.
     * Example: styleIndex 2 with red selected sends red text on the gray resource color;
     * styleIndex 1 with white sends black text on white.
     */
    private void dispatchStyle(int position) {
        int selColor = 0;
        int bgColor = Color.TRANSPARENT;
        switch (styleIndex) {
            case 0:
                selColor = selectedColor;
                break;
            case 1:
                // white text on the selected color, black text when the selected color is white
                selColor = Color.WHITE;
                bgColor = selectedColor;
                if (selectedColor == Color.WHITE) {
                    selColor = Color.BLACK;
                }
                break;
            case 2:
                selColor = selectedColor;
                bgColor = com.android.absbase.ContextHolder.getContext().getResources().getColor(R.color.text_bg_color_gray);
                break;
            case 3:
                selColor = selectedColor;
                bgColor = com.android.absbase.ContextHolder.getContext().getResources().getColor(R.color.text_bg_color_black);
                break;
            // setStyle stores styleIndex unchecked; any value outside 0..3 sends text color 0
            // on a transparent background.
            default:
                break;
        }
        if (textListener != null) {
            textListener.onStyleChanged(selColor, bgColor, position, styleIndex);
        }
    }

    public void setTextBarListener(TextBarListener listener) {
        this.textListener = listener;
    }

    /**
     * Resets the button, color and font selections to their first entries; selectedColor keeps its
     * last value and no listener call is made. Needs init first.
     */
    public void clearState() {
        styleIndex = 0;
        if (styleButton != null) {
            styleButton.setState(styleIndex);
        }
        colorAdapter.selectPosition(0);
        colorRecycler.scrollToPosition(0);
        fontRecycler.setSelectionNoAni(0);
        fontAdapter.select(0, null);
    }

    /**
     * Restores a saved look without notifying the listener. A color position outside the list is
     * ignored, and selectedColor is not updated from the position.
     */
    public void setStyle(int selectedColorPosition, int styleIndex, String fontPkg) {
        this.styleIndex = styleIndex;
        if (styleButton != null) {
            styleButton.setState(this.styleIndex);
        }
        if (selectedColorPosition >= 0 && selectedColorPosition < colorAdapter.getItems().size()) {
            colorAdapter.selectPosition(selectedColorPosition);
        }
        // Null or empty fontPkg leaves the font selection alone; a package not found in the list
        // falls back to position 0.
        if (!TextUtils.isEmpty(fontPkg)) {
            int position = 0;
            List<EffectBean> data = fontAdapter.getItems();
            for (int i = 0; i < data.size(); ++i) {
                if (fontPkg.equals(data.get(i).getPkgName())) {
                    position = i;
                    break;
                }
            }
            fontRecycler.setSelectionNoAni(position);
            fontAdapter.select(position, null);
        }
    }


    @Override
    public void onItemClick(RecyclerView recyclerView, final View itemView, final int position, long id) {
        if (recyclerView == fontRecycler) {
            final EffectBean bean = fontAdapter.getItems().get(position);
            if (bean == null) return;
            if (bean.isBuildin()) {
                applyFont(position, itemView, bean);
            } else {
                // Logged once per tap for non-built-in fonts only, before install state is
                // checked.
                EventLogger.log("", "", bean.getPkgName());
                if (EffectImageLoader.isInstalled(bean)) {
                    applyFont(position, itemView, bean);
                } else {
                    String downloadUrl = bean.getDownloadUrl();
                    // The zip name is derived from the URL's file name through StoreManager and
                    // serves as both the download target name and the unzip source.
                    String zipName = StoreManager.getInstance().getZipName(FileUtils.getNameFromUrl(downloadUrl));
                    if (EffectImageLoader.isDownloaded(bean)) {
                        try {
                            FileUtils.unzip(fontDir + File.separator + zipName, unzipDir);
                            applyFont(position, itemView, bean);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String url = bean.getDownloadUrl();
                        DownloadManager.getInstance().enqueue(new DownloadRequest(zipName, downloadDir, url,
                                new DownloadCallback() {

                                    @Override
                                    public void onProgress(long receivedLen, long totalLen) {
                                        // Percent of bytes received; for example 512 of 2048 bytes
                                        // gives 25. itemView is the row captured when the tap
                                        // happened.
                                        float progress = receivedLen * 100f / totalLen;
                                        FontListItem item = (FontListItem) itemView;
                                        if (item != null) item.updateProgress((int) progress);
                                    }

                                    @Override
                                    public void onResume(long lastDownloadLen) {
                                    }

                                    @Override
                                    public void onFinish(DownloadResult downloadResult) {
                                    }

                                    @Override
                                    public void onSuccess(DownloadResult downloadResult) {
                                        // Copies the zip from the download folder into fontDir,
                                        // unzips it into unzipDir, then applies the font; any
                                        // exception is printed and the font stays unapplied.
                                        if (downloadResult == null) return;
                                        try {
                                            copyToFontDir(downloadResult, fontDir);
                                            FileUtils.unzip(fontDir + File.separator + downloadResult.getFileName(),
                                                    unzipDir);
                                            applyFont(position, itemView, bean);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Exception e) {
                                        // Progress -1 is sent to the row on any failure; only a
                                        // timeout also shows the network error toast.
                                        FontListItem item = (FontListItem) itemView;
                                        if (item != null) item.updateProgress(-1);
                                        if (e instanceof TimeoutException) {
                                            ToastUtils.show(com.android.absbase.ContextHolder.getContext().
                                                    getString(R.string.tips_network_error));
                                        }
                                    }

                                    @Override
                                    public void onStart() {
                                    }
                                }));
                    }
                }
            }
        } else if (recyclerView == colorRecycler) {
            // The stored color is also read by later style-button cycles, since dispatchStyle
            // builds its pairs from selectedColor.
            selectedColor = colorAdapter.getItems().get(position);
            colorAdapter.select(position, itemView);
            dispatchStyle(position);
        }
    }

    private void copyToFontDir(DownloadResult result, String fontDir) throws IOException {
        // A null result copies nothing and returns normally.
        if (result == null) return;
        FileUtils.copyToDir(result.getDirPath() + File.separator + result.getFileName(), fontDir);
    }

    /**
     * Tells the listener first, then marks the row selected in the font adapter.
     */
    private void applyFont(int position, View itemView, EffectBean bean) {
        Typeface typeface = EffectImageLoader.getTypeface(bean);
        if (textListener != null) {
            textListener.onFontChanged(typeface, bean.getPkgName());
        }
        fontAdapter.select(position, itemView);
    }

    @Override
    public void onClick(View view) {
        // Cycles 0, 1, 2, 3, then back to 0, and re-sends the style with position -1 because no
        // color was tapped.
        if (view == styleButton) {
            styleIndex++;
            styleIndex %= 4;
            styleButton.setState(styleIndex);
            dispatchStyle(-1);
        }
    }
}
