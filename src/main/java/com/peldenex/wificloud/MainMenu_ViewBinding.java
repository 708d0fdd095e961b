/*
 * Ties MainMenu's view fields to the views with matching ids, found either in the window's decor
 * view or in a given view, and clears them again in unbind. Each lookup fails at bind time if the
 * id is missing or the view has another type, and unbind may run only once per binding.
 */
package com.peldenex.wificloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainMenu_ViewBinding implements Unbinder {
  /**
   * Holds the bound MainMenu so unbind can reach it; null marks the binding as cleared.
   */
  private MainMenu target;

  @UiThread
  public MainMenu_ViewBinding(MainMenu target) {
    // Searches the whole window, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainMenu_ViewBinding(MainMenu target, View source) {
    this.target = target;

    // The quoted text names the field in the error thrown when the id is absent or the view has
    // another type.
    target.scanFsProgress = Utils.findRequiredViewAsType(source, R.id.scan_fs_progress, "field 'scanFsProgress'", ProgressBar.class);
    target.busyProgress = Utils.findRequiredViewAsType(source, R.id.busyProgressBar, "field 'busyProgress'", ProgressBar.class);
    target.scanFsTv = Utils.findRequiredViewAsType(source, R.id.scan_fs_tv, "field 'scanFsTv'", TextView.class);
    target.mainRelative = Utils.findRequiredViewAsType(source, R.id.main_relative, "field 'mainRelative'", RelativeLayout.class);
    target.mainLogoIv = Utils.findRequiredViewAsType(source, R.id.main_logo_iv, "field 'mainLogoIv'", ImageView.class);
    target.ibUdisk = Utils.findRequiredViewAsType(source, R.id.ib_udisk, "field 'ibUdisk'", ImageButton.class);
    target.ibAutobackup = Utils.findRequiredViewAsType(source, R.id.ib_autobackup, "field 'ibAutobackup'", ImageButton.class);
    target.ibLocalBrowser = Utils.findRequiredViewAsType(source, R.id.ib_local_browser, "field 'ibLocalBrowser'", ImageButton.class);
    target.ibSetting = Utils.findRequiredViewAsType(source, R.id.ib_setting, "field 'ibSetting'", ImageButton.class);
    target.ivCapacity = Utils.findRequiredViewAsType(source, R.id.iv_capacity, "field 'ivCapacity'", ImageView.class);
    target.udiskLinearLayout = Utils.findRequiredViewAsType(source, R.id.udisk_linear_layout, "field 'udiskLinearLayout'", RelativeLayout.class);
    target.tvFreeCapacity = Utils.findRequiredViewAsType(source, R.id.textFreeCapa, "field 'tvFreeCapacity'", TextView.class);
    target.tvTotalCapacity = Utils.findRequiredViewAsType(source, R.id.textTotalCapa, "field 'tvTotalCapacity'", TextView.class);
    target.rlProductName = Utils.findRequiredViewAsType(source, R.id.rl_product_name, "field 'rlProductName'", RelativeLayout.class);
    target.tvProductName = Utils.findRequiredViewAsType(source, R.id.tv_product_name, "field 'tvProductName'", TextView.class);
    target.tvProductDesc1 = Utils.findRequiredViewAsType(source, R.id.tv_product_desc1, "field 'tvProductDesc1'", TextView.class);
    target.tvProductDesc2 = Utils.findRequiredViewAsType(source, R.id.tv_product_desc2, "field 'tvProductDesc2'", TextView.class);
    target.tvUseCapacity = Utils.findRequiredViewAsType(source, R.id.textUseCapa, "field 'tvUseCapacity'", TextView.class);
    target.autobackupLinearLayout = Utils.findRequiredViewAsType(source, R.id.autobackup_linear_layout, "field 'autobackupLinearLayout'", RelativeLayout.class);
    target.localLinearLayout = Utils.findRequiredViewAsType(source, R.id.local_linear_layout, "field 'localLinearLayout'", RelativeLayout.class);
    target.settingLinearLayout = Utils.findRequiredViewAsType(source, R.id.setting_linear_layout, "field 'settingLinearLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainMenu target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail at the check above.
    this.target = null;

    // Every field bound in the constructor is reset, so MainMenu no longer refers to these views.
    target.scanFsProgress = null;
    target.busyProgress = null;
    target.scanFsTv = null;
    target.mainRelative = null;
    target.mainLogoIv = null;
    target.ibUdisk = null;
    target.ibAutobackup = null;
    target.ibLocalBrowser = null;
    target.ibSetting = null;
    target.ivCapacity = null;
    target.udiskLinearLayout = null;
    target.tvFreeCapacity = null;
    target.tvTotalCapacity = null;
    target.rlProductName = null;
    target.tvProductName = null;
    target.tvProductDesc1 = null;
    target.tvProductDesc2 = null;
    target.tvUseCapacity = null;
    target.autobackupLinearLayout = null;
    target.localLinearLayout = null;
    target.settingLinearLayout = null;
  }
}
