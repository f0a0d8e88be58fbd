/*
 * Builds a feedback form in which the user picks one or more feedback types from a label row,
 * optionally picks sub-types, writes a description and attaches up to three images, then passes it
 * all to Feedback.sendFeedback. Type strings become LabelBean items in onCreate before the views
 * are wired, so every listener indexes into a filled typeItems list. Selection state lives in the
 * beans themselves: select-change listeners write isSelected, and the shared sub-type row is
 * refilled from those flags when a type is opened. Opening and closing that row goes through
 * showSubTypes and hideSubTypes, which post to a main-thread handler that starts the current
 * animator set. Picked images come back through onActivityResult with request code 0.
 */
package com.syneno.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ToastUtils
import com.syneno.R
import com.syneno.bean.BitmapBean
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.orientation.BitmapLoader
import com.syneno.ui.adapter.BitmapAdapter
import com.syneno.ui.view.LabelsView
import com.syneno.utils.Feedback
import com.syneno.utils.LabelBean
import com.syneno.utils.MailBean

class FeedbackActivity : AppCompatActivity() {
    private var backButton: ImageView? = null
    private var typeLabels: LabelsView? = null
    private var subTypeLabels: LabelsView? = null
    private var descEditText: EditText? = null
    private var annexAddButton: ImageView? = null
    private var annexRecycler: RecyclerView? = null
    private var submitButton: TextView? = null
    private var centerLayout: LinearLayout? = null
    private var feedbackLayout: LinearLayout? = null
    private var annexAdapter: BitmapAdapter? = null
    /**
     * Read once when the activity instance is built; each entry becomes one top-level label in
     * loadTypeItems.
     */
    private val feedbackTypes = ResourceUtils.getStringArray(R.array.feedback_type)
    private val typeItems: ArrayList<LabelBean> = ArrayList()
    private val annexImages: ArrayList<BitmapBean> = ArrayList()
    /**
     * Index in typeItems of the type whose sub-type row is open, or -1 when no row with sub-types
     * is open.
     */
    private var selectedTypeIndex = -1

    /**
     * Both sets are replaced by a new AnimatorSet on every showSubTypes or hideSubTypes call, so a
     * reader always gets the most recently built set.
     */
    var showAnimator = AnimatorSet()
        private set
    var hideAnimator = AnimatorSet()
        private set

    // Message 1 starts the show animation, message 2 the hide animation
    private val messageHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    showAnimator.start()
                }
                2 -> {
                    hideAnimator.start()
                }
                else -> {
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        loadTypeItems()
        initViews()
    }

    /**
     * Only the types whose text equals feedback_type_ads_main or feedback_type_purchase_main get
     * sub-labels, each from its own string array; every other type gets null subs, which the click
     * listener reads as having no sub-type row.
     */
    private fun loadTypeItems() {
        feedbackTypes.forEach {
            if (it.contentEquals(ResourceUtils.getString(R.string.feedback_type_ads_main))) {
                val subItems = ArrayList<LabelBean>()
                ResourceUtils.getStringArray(R.array.feedback_type_ads).forEach { sub ->
                    subItems.add(LabelBean(sub, null, false))
                }
                typeItems.add(LabelBean(it, subItems, false))
            } else if (it.contentEquals(ResourceUtils.getString(R.string.feedback_type_purchase_main))) {
                val subItems = ArrayList<LabelBean>()
                ResourceUtils.getStringArray(R.array.feedback_type_purchase).forEach { sub ->
                    subItems.add(LabelBean(sub, null, false))
                }
                typeItems.add(LabelBean(it, subItems, false))
            } else {
                typeItems.add(LabelBean(it, null, false))
            }
        }
    }

    private fun initViews() {
        backButton = findViewById(R.id.top_back)
        typeLabels = findViewById(R.id.lv_feedback_type)
        subTypeLabels = findViewById(R.id.lv_feedback_type_sub)
        feedbackLayout = findViewById(R.id.ll_feedback)
        centerLayout = findViewById(R.id.ll_center)
        descEditText = findViewById(R.id.et_feedback_desc)
        annexRecycler = findViewById(R.id.rv_feedback_annex)
        annexAddButton = findViewById(R.id.iv_feedback_annex)
        submitButton = findViewById(R.id.bt_submit)
        typeLabels?.let {
            it.setLabels(typeItems, TypeLabelText)
            // The branches read typeItems[position].isSelected as kept by the select-change
            // listener below, so tapping a type without sub-types closes any open row, tapping the
            // open type while it is unselected closes it, and tapping a selected type with
            // sub-types opens its row.
            it.setOnLabelClickListener { label, data, position ->
                subTypeLabels?.let<LabelsView, Unit> { subLabels ->
                    val subTypeItems = typeItems[position].subs

                    // Example: with type 2 open (selectedTypeIndex = 2), tapping a type whose subs
                    // are null hides the row and resets the index to -1; with nothing open it only
                    // resets the index.
                    if (subTypeItems == null) {
                        if (selectedTypeIndex != -1) {
                            hideSubTypes()
                        }
                        selectedTypeIndex = -1
                    } else if (!typeItems[position].isSelected && position == selectedTypeIndex) {
                        // The sub-type views lose their selection before the row hides.
                        subLabels.clearAllSelect()
                        selectedTypeIndex = -1
                        hideSubTypes()
                    } else if (typeItems[position].isSelected) {
                        // Only a type just selected opens its sub-types; deselecting a type whose
                        // row is not open leaves the open row as it is.
                        selectedTypeIndex = position

                        typeLabels?.setSelect(label, true)

                        // The sub-type row is shared by all types, so it is refilled for the
                        // tapped type. The loop below then reselects the sub-types stored in
                        // item.isSelected. This relies on child index matching list index.
                        subLabels.setLabels(subTypeItems, SubTypeLabelText)

                        subTypeItems.forEachIndexed { index, item ->
                            if (item.isSelected) subLabels.setSelect((subLabels.getChildAt(index) as TextView), true)
                        }

                        showSubTypes()
                    }
                }
            }

            // Keeps typeItems in step with the view, so both the click listener and the MailBean
            // built on submit see which types are chosen.
            it.setOnLabelSelectChangeListener { label, data, isSelect, position ->
                typeItems[position].isSelected = isSelect
            }

            // size is the number of selected types: with at least one, the description field is
            // enabled and the container takes focus; with none, the field is disabled and focus is
            // cleared.
            it.setOnLabelSelectSizeChangeListener { size, _ ->
                feedbackLayout?.let { fl ->
                    fl.isFocusable = size == 0
                    fl.isFocusableInTouchMode = size != 0
                    if (size > 0) {
                        fl.isFocusable = true
                        fl.isFocusableInTouchMode = false
                        descEditText?.isEnabled = true
                        fl.requestFocus()
                    } else {
                        fl.isFocusable = false
                        fl.isFocusableInTouchMode = true
                        descEditText?.isEnabled = false
                        fl.clearFocus()
                    }
                }

                // Submit needs at least one selected type and a non-empty description; for
                // example, two types selected with empty text gives false.
                submitButton?.isEnabled = when {
                    size == 0 -> false
                    descEditText == null || descEditText!!.text == null -> true
                    descEditText!!.text.length == 0 -> false
                    else -> true
                }
            }
        }
        // pivotY 0 makes the scaleY animations grow and shrink the row from its top edge; width is
        // read here in onCreate, before layout, so pivotX uses the width at that moment.
        subTypeLabels?.apply {
            pivotX = width / 2f
            pivotY = 0f
            setOnLabelSelectChangeListener { label, data, isSelect, position ->
                // The row can still be tapped while it hides, when no type is expanded any more.
                val subTypeLabels = typeItems.getOrNull(selectedTypeIndex)?.subs
                subTypeLabels?.let {
                    // position indexes the subs list of the open type, in the order that list was
                    // handed to setLabels.
                    it[position].isSelected = isSelect
                }
            }
        }

        descEditText?.apply {
            // Stays disabled until the type size listener sees at least one selected type.
            isEnabled = false
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Same rule as the type listener: non-empty text and at least one selected
                    // type; if the type view or its labels are null, the method returns and leaves
                    // the button as it was.
                    submitButton?.isEnabled = when {
                        s.isNullOrEmpty() -> false
                        typeLabels == null -> return
                        typeLabels!!.labels == null -> return
                        typeLabels!!.selectLabelDatas.size == 0 -> false
                        else -> true
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
        }

        backButton?.setOnClickListener {
            finish()
        }

        annexAddButton?.setOnClickListener {
            // Three attachments at most; request code 0 is the one onActivityResult checks before
            // adding the picked image.
            if (annexImages.size >= 3) {
                ToastUtils.show(ResourceUtils.getString(R.string.feedback_annex_max))
                return@setOnClickListener
            }
            GalleryActivity.startSecretVaultPicker(this, 0)
        }

        annexRecycler?.apply {
            layoutManager = LinearLayoutManager(this@FeedbackActivity).apply {
                orientation = RecyclerView.HORIZONTAL
            }
            // Fed from annexImages; onActivityResult appends to that list and then notifies this
            // adapter.
            annexAdapter = BitmapAdapter(this@FeedbackActivity, R.layout.item_album_selected).apply {
                this.setItems(annexImages)
            }
            // Used as the gap between items and after the last one.
            val space = DisplayUtils.dpToPx(20f)
            this.adapter = annexAdapter
            this.addItemDecoration(SpacingDecoration(space, this@FeedbackActivity))

            submitButton?.setOnClickListener {
                // Sends the whole typeItems list, with each bean's isSelected flag and its
                // sub-beans, not only the chosen labels.
                Feedback.sendFeedback(this@FeedbackActivity, MailBean(typeItems, descEditText?.text.toString(), annexImages))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored; each OK result with a Uri adds one
        // loaded bean and refreshes the list.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            data?.data?.let {
                val bean = BitmapLoader.loadBitmapBean(this, it)
                annexImages.add(bean)
                annexAdapter?.notifyDataSetChanged()
            }
            return
        }
    }

    /**
     * Pending messages and both animators are stopped first, so an older set cannot finish after a
     * newer one. centerLayout starts at minus the row's measured height and slides to 0; for
     * example, a row measured at 120 px moves it from -120 to 0 over 300 ms, and an unmeasured row
     * gives no slide.
     */
    private fun showSubTypes() {
        messageHandler.removeCallbacksAndMessages(null)
        hideAnimator.cancel()
        showAnimator.cancel()
        // A new set each time, so earlier animators and listeners are not played again.
        showAnimator = AnimatorSet()
        val scaleAnimator = ObjectAnimator.ofFloat(subTypeLabels, "scaleY", 0f, 1f).apply {
            duration = 300
        }
        val translateAnimator = ObjectAnimator.ofFloat(centerLayout, "translationY", -(subTypeLabels?.measuredHeight
            ?: 0).toFloat(), 0f).apply {
            duration = 300
        }
        showAnimator.playTogether(scaleAnimator, translateAnimator)
        showAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                subTypeLabels?.visibility = View.VISIBLE
            }
        })

        // Starting goes through the handler, so the set runs on a later pass of the main looper
        // instead of inside the click callback.
        messageHandler.sendEmptyMessage(1)
    }

    /**
     * Mirrors showSubTypes: scales the row from 1 to 0 and slides centerLayout from 0 up to minus
     * the row's measured height over 300 ms, then sets the row to GONE.
     */
    private fun hideSubTypes() {
        messageHandler.removeCallbacksAndMessages(null)
        hideAnimator.cancel()
        showAnimator.cancel()
        hideAnimator = AnimatorSet()
        val scaleAnimator = ObjectAnimator.ofFloat(subTypeLabels, "scaleY", 1f, 0f).apply {
            duration = 300
        }
        val translateAnimator = ObjectAnimator.ofFloat(centerLayout, "translationY", 0f, -(subTypeLabels?.measuredHeight
            ?: 0).toFloat()).apply {
            duration = 300
        }
        hideAnimator.playTogether(scaleAnimator, translateAnimator)

        // Position of the center layout when hiding starts, restored once it ends
        var startX = 0f
        var startY = 0f
        hideAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                startX = centerLayout?.x ?: 0f
                startY = centerLayout?.y ?: 0f
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                subTypeLabels?.visibility = View.GONE

                // Setting x and y back to the values read at start undoes the upward translation,
                // while the GONE row lets layout close the gap.
                centerLayout?.x = startX
                centerLayout?.y = startY
            }
        })
        messageHandler.sendEmptyMessage(2)
    }

    /**
     * Both providers label each view with the bean's labelText; data is force-unwrapped, so a null
     * bean throws.
     */
    private object TypeLabelText : LabelsView.LabelTextProvider<LabelBean> {
        override fun getLabelText(label: TextView?, position: Int, data: LabelBean?): String {
            return data!!.labelText
        }
    }

    private object SubTypeLabelText : LabelsView.LabelTextProvider<LabelBean> {
        override fun getLabelText(label: TextView?, position: Int, data: LabelBean?): String {
            return data!!.labelText
        }
    }

    /**
     * Every item but the first gets a left gap and the last gets a right gap; the last position is
     * taken from annexImages.size, so that list must match the adapter's item count.
     */
    private class SpacingDecoration constructor(private val space: Int, private val activity: FeedbackActivity) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildLayoutPosition(view)
            if (position != 0) {
                outRect.left = space
            }
            if (position == activity.annexImages.size - 1) {
                outRect.right = space
            }
        }
    }

    /**
     * NEW_TASK is added in every case, so a caller may pass a non-activity context.
     */
    companion object Launcher {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, FeedbackActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
