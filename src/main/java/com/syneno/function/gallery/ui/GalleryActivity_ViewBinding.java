/*
 * Wires twelve views of a GalleryActivity, each found by id under source, to one activity handler
 * apiece, and keeps each view so unbind can detach it. Each view gets a ButterKnife
 * DebouncingOnClickListener, whose doClick calls the handler. The constructor sets the bindings
 * up; unbind tears them down and may run only once.
 */
package com.syneno.function.gallery.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syneno.R;

public class GalleryActivity_ViewBinding implements Unbinder {
  /**
   * Nulled first in unbind, so it also serves as the flag that the bindings were already cleared.
   */
  private GalleryActivity activity;

  private View numLayoutView;
  private View backView;
  private View cancelView;
  private View shareView;
  private View deleteView;
  private View albumView;
  private View crownView;
  private View settingsView;
  private View otherAlbumView;
  private View secretVaultView;
  private View selectNextView;
  private View selectDeleteAllView;

  /**
   * Every id must exist under source; findRequiredView throws on the first one that is missing,
   * and views found before it keep their listeners.
   */
  public GalleryActivity_ViewBinding(final GalleryActivity activity, View source) {
    this.activity = activity;

    View view;
    // The quoted text is used only in the error message when the view is missing.
    view = Utils.findRequiredView(source, R.id.num_layout, "method 'onNumLayoutClicked'");
    numLayoutView = view;
    // ButterKnife's DebouncingOnClickListener drops a click that comes before its posted re-enable
    // has run, and that flag is shared by all such listeners. A quick second tap on any of these
    // views can therefore be ignored.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onNumLayoutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.back, "method 'onBackBtnClicked'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onBackBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "method 'onCancelBtnClicked'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onCancelBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.share, "method 'onShareBtnClicked'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onShareBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete, "method 'onDeleteBtnClicked'");
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onDeleteBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.my_album, "method 'onAlbumBtnClicked'");
    albumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onAlbumBtnClicked();
      }
    });
    // The crown button calls onAlbumBtnCrown; its handler name does not follow the Clicked pattern
    // of the other handlers.
    view = Utils.findRequiredView(source, R.id.btn_crown, "method 'onAlbumBtnCrown'");
    crownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onAlbumBtnCrown();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_settings, "method 'onSettingsBtnClicked'");
    settingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onSettingsBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.other_album, "method 'onOtherAlbumBtnClicked'");
    otherAlbumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onOtherAlbumBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.secret_vault, "method 'onSecretVaultBtnClicked'");
    secretVaultView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onSecretVaultBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.select_next, "method 'onSelectNextBtnClicked'");
    selectNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onSelectNextBtnClicked();
      }
    });
    // Its handler ends in Click rather than Clicked, and the description string must match it for
    // the error text to be accurate.
    view = Utils.findRequiredView(source, R.id.select_delete_all, "method 'onSelectDeleteAllBtnClick'");
    selectDeleteAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.onSelectDeleteAllBtnClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind call fails loudly instead of hitting the nulled views.
    if (activity == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    activity = null;

    // Removing the listeners drops the anonymous classes that hold the activity, so views that
    // outlive this binding no longer reference it.
    numLayoutView.setOnClickListener(null);
    numLayoutView = null;
    backView.setOnClickListener(null);
    backView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    albumView.setOnClickListener(null);
    albumView = null;
    crownView.setOnClickListener(null);
    crownView = null;
    settingsView.setOnClickListener(null);
    settingsView = null;
    otherAlbumView.setOnClickListener(null);
    otherAlbumView = null;
    secretVaultView.setOnClickListener(null);
    secretVaultView = null;
    selectNextView.setOnClickListener(null);
    selectNextView = null;
    selectDeleteAllView.setOnClickListener(null);
    selectDeleteAllView = null;
  }
}
