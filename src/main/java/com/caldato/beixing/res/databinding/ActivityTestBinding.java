package com.caldato.beixing.res.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.caldato.beixing.res.R;

/**
 * View binding for R.layout.activity_test, written by hand in the shape
 * the view binding generator gives (no generator runs here).
 */
public final class ActivityTestBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button startBtn;

  @NonNull
  public final Button stopBtn;

  @NonNull
  public final Button testBtn;

  private ActivityTestBinding(@NonNull LinearLayout rootView,
      @NonNull Button startBtn, @NonNull Button stopBtn, @NonNull Button testBtn) {
    this.rootView = rootView;
    this.startBtn = startBtn;
    this.stopBtn = stopBtn;
    this.testBtn = testBtn;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.startBtn;
      Button startBtn = rootView.findViewById(id);
      if (startBtn == null) {
        break missingId;
      }

      id = R.id.stopBtn;
      Button stopBtn = rootView.findViewById(id);
      if (stopBtn == null) {
        break missingId;
      }

      id = R.id.testBtn;
      Button testBtn = rootView.findViewById(id);
      if (testBtn == null) {
        break missingId;
      }

      return new ActivityTestBinding((LinearLayout) rootView, startBtn, stopBtn, testBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
