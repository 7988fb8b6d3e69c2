/*
 * Shows a rating dialog that moves on to one of two follow-up views. Ratings of three or more lead
 * to a positive view, whose send button opens the app store page outside the app. Lower non-zero
 * ratings lead to a message view, whose text is sent as a user-feedback monitoring message. Both
 * send paths mark feedback as sent through UserFeedbackManager and then dismiss, and each
 * dismissal resets its read count. The displayed child and the typed message are kept across
 * recreation through the saved-state bundle, and show() commits its own transaction allowing state
 * loss.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.feedback.PositiveFeedbackView;
import com.melvarex.views.feedback.UserFeedbackParentView;
import com.melvarex.views.feedback.UserFeedbackView;
import com.melvarex.views.feedback.UserMessagePopupView;

public class UserFeedbackPopup extends AppCompatDialogFragment
{
  /**
   * Bundle keys for the displayed child index and the typed message text, written in
   * onSaveInstanceState and read back in onViewCreated.
   */
  private static final String VIEW_INDEX = "viewIndex";
  private static final String MESSAGE_TEXT = "messageText";

  private UserFeedbackParentView userFeedbackParentView;
  private UserMessagePopupView userMessagePopupView;
  private UserFeedbackManager userFeedbackManager;

  /**
   * Routes a rating to the next view. A rating of 0 means nothing was chosen, so a short toast is
   * shown and the view stays. For example, 2 goes to the message view, while 3 or 4 goes to the
   * positive view.
   */
  private final UserFeedbackView.UserFeedbackViewCallback userFeedbackViewCallback = rating ->
  {
    if(rating == 0)
    {
      Toast.makeText(requireContext(), getString(R.string.you_need_to_assign_rating), Toast.LENGTH_SHORT).show();
      return;
    }

    if(rating >= 3)
    {
      userFeedbackParentView.showPositiveFeedbackView();
    }
    else
    {
      userFeedbackParentView.showUserMessageView();
    }
  };

  private final UserMessagePopupView.UserMessagePopupViewCallback userMessagePopupViewCallback = new UserMessagePopupView.UserMessagePopupViewCallback()
  {
    @Override
    public void onSendButtonClicked()
    {
      String message = userMessagePopupView.getMessage();
      // An empty message leaves the dialog open with nothing sent, so the user can still type or
      // cancel.
      if(!Utils.isEmptyString(message))
      {
        MonitoringManager.sendMonitoringMessage(requireContext().getApplicationContext(), MonitoringManager.MonitoringActionType.USER_FEEDBACK, message);
        Toast.makeText(requireContext(), getString(R.string.user_negative_feedback), Toast.LENGTH_LONG).show();
        if(userFeedbackManager != null)
        {
          userFeedbackManager.setUserFeedbackSent();
        }
        dismissAllowingStateLoss();
      }
    }

    @Override
    public void onCancelButtonClicked()
    {
      dismissAllowingStateLoss();
    }
  };

  private final PositiveFeedbackView.PositiveFeedbackViewCallback positiveFeedbackViewCallback = new PositiveFeedbackView.PositiveFeedbackViewCallback()
  {
    @Override
    public void onSendButtonClicked()
    {
      // The store page opens outside the app through the shared UI action mechanism, with its URL
      // passed under the action_url parameter.
      UIAction action = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
      action.addParameter("action_url", AppParameters.APP_STORE_PAGE_URL);
      UIActionManager.performUIAction(requireActivity(), action);

      userFeedbackManager.setUserFeedbackSent();
      dismissAllowingStateLoss();
    }

    @Override
    public void onCancelButtonClicked()
    {
      dismissAllowingStateLoss();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    userFeedbackParentView = (UserFeedbackParentView) inflater.inflate(R.layout.user_feedback_popup_layout, container);
    return userFeedbackParentView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // The manager and all three view callbacks are wired here, after inflation, because the
    // callbacks are set on child views of the parent view. A new manager is made each time the
    // view is created.
    userFeedbackManager = new UserFeedbackManager(requireActivity());
    userFeedbackParentView.getUserFeedbackView().setUserFeedbackViewCallback(userFeedbackViewCallback);
    userMessagePopupView = userFeedbackParentView.getUserMessagePopupView();
    userMessagePopupView.setUserMessagePopupViewCallback(userMessagePopupViewCallback);
    userFeedbackParentView.getPositiveFeedbackView().setPositiveFeedbackViewCallback(positiveFeedbackViewCallback);

    // With no saved state the parent view shows child 1. After recreation the saved index is used
    // instead, and the message typed before is put back.
    int viewIndex = 1;

    if(savedInstanceState != null)
    {
      viewIndex = savedInstanceState.getInt(VIEW_INDEX);
      userFeedbackParentView.setDisplayedChildIndex(viewIndex);

      String messageText = savedInstanceState.getString(MESSAGE_TEXT);
      userMessagePopupView.setMessage(messageText);
    }

    userFeedbackParentView.setDisplayedChildIndex(viewIndex);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // requestFeature has to run before the dialog receives content, which is why the title is
    // removed here, before any view is attached.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;

    return dialog;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putInt(VIEW_INDEX, userFeedbackParentView.getDisplayedChildIndex());
    outState.putString(MESSAGE_TEXT, userMessagePopupView.getMessage());
  }

  @Override
  public void onPause()
  {
    // Passing -1 clears the window animation while paused. onResume puts the slide style back 500
    // ms later, so the window does not slide when it reappears on resume.
    super.onPause();

    //Disable window animation while paused
    requireDialog().getWindow().setWindowAnimations(-1);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Without a view there is nothing to post the delayed call on. The delayed block checks the
    // dialog again because it may be gone once the 500 ms have passed.
    if(getView() == null)
    {
      return;
    }

    //Re-apply window animation after a short delay
    requireView().postDelayed(() ->
    {
      if(getDialog() != null)
      {
        requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
      }
    }, 500);
  }

  @Override
  public void show(@NonNull FragmentManager manager, @Nullable String tag)
  {
    // Adds the fragment in its own transaction committed allowing state loss, so a call made after
    // state is saved still adds the dialog. An IllegalStateException is reported to analytics
    // rather than thrown to the caller.
    try
    {
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.add(this, tag);
      transaction.commitAllowingStateLoss();
    }
    catch(IllegalStateException e)
    {
      AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
    }
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialogInterface)
  {
    // Runs on every dismissal, whether from a send button, a cancel button or the dialog being
    // cancelled.
    super.onDismiss(dialogInterface);

    //Reset read count once the popup has been closed
    userFeedbackManager.resetReadCount();
  }
}
