/*
 * Lists collage templates in a horizontal list through a TemplateAdapter built by setTemplates,
 * and reports each tapped template to a CollageRatioListener. The other methods pass selection,
 * data and ratio on to that adapter or read back the stored list.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.syneno.R;
import com.syneno.function.collage.model.CollageRatio;
import com.syneno.function.collage.model.CollageRatioListener;
import com.syneno.function.collage.model.CollageTemplate;
import com.syneno.ui.view.HorizontalListView;

import java.util.ArrayList;

public class CollageTemplateBarView extends LinearLayout {
    private HorizontalListView listView;
    private CollageRatioListener changeListener;
    private TemplateAdapter adapter;
    /**
     * Starts empty, so getTempSize returns 0 until setTemplates runs.
     */
    private ArrayList<CollageTemplate> templates = new ArrayList<>();
    /**
     * Never assigned after its declaration, so getRatioIndex returns 0.
     */
    private int ratioIndex = 0;

    public CollageTemplateBarView(Context context) {
        this(context, null);
    }

    public CollageTemplateBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollageTemplateBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every method that uses listView needs inflation to have finished.
        listView = (HorizontalListView) findViewById(R.id.template_listview);
    }

    /**
     * Must run before setSelectedPosition, getSelectedPosition, setData or setRatio, which all use the
     * adapter created here. It replaces any listener set earlier.
     */
    public void setTemplates(ArrayList<CollageTemplate> templates, CollageRatio ratio, CollageRatioListener changeListener) {
        this.templates = templates;
        this.changeListener = changeListener;

        // Each call builds a new adapter and replaces the one before, together with any state it
        // held.
        adapter = new TemplateAdapter(getContext(), templates, ratio);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item is highlighted before the listener is told, and the template is
                // read from the adapter, so after setData it comes from the new list.
                adapter.select(position, view);
                if (CollageTemplateBarView.this.changeListener != null) {
                    CollageTemplateBarView.this.changeListener.onTemplateChanged(adapter.getTemplate(position));
                }
            }
        });

        setup();
    }

    private void setup() {
    }

    public void setSelectedPosition(int index) {
        adapter.setSelected(index);
    }

    public int getSelectedPosition() {
        return adapter.getSelected();
    }

    /**
     * Takes effect even after setTemplates, because the click handler reads the field at each click.
     */
    public void setTemplateChangeListener(CollageRatioListener listener) {
        this.changeListener = listener;
    }

    /**
     * Only the adapter gets the new list; getTempSize still counts the list passed to setTemplates.
     */
    public void setData(ArrayList<CollageTemplate> templates) {
        adapter.setData(templates);
    }

    public void setRatio(CollageRatio selectedRatio) {
        // Passes the ratio on to the adapter; the bar keeps no copy of it.
        adapter.setRatio(selectedRatio);
    }

    public int getRatioIndex(){
        return ratioIndex;
    }

    public int getTempSize(){
        return templates.size();
    }
}
