package com.melvarex.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.WebWidgetLayout;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * DialogFragment to display URL or HTML data
 * in a WebView widget
 */
public class WebFragment extends AppCompatDialogFragment
{
  private Toolbar toolbar;
  private WebFragmentParams webFragmentParams;
  private WebWidgetController webWidgetController;
  private OnBillingEventAction onBillingEventAction;

  //Retained holder keeping params over configuration changes
  private WebFragmentDataHolder holder;
  /**
   * Held weakly so the fragment does not keep the delegate alive. get() can return null at any
   * time, so each use checks it.
   */
  private WeakReference<DialogFragmentDelegate> dialogFragmentDelegateWeakReference;

  private final View.OnClickListener navigationOnClickListener = view -> dismiss();

  /**
   * Share toolbar item click listener
   */
  private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = menuItem ->
  {
    shareTextUrl();
    return false;
  };

  /**
   * Creates new instance of WebFragment
   *
   * @param webFragmentParams is a {@link WebFragmentParams} instance that contains data for fragment initialisation
   * @return an instance of {@link WebFragment}
   */
  public static WebFragment newInstance(WebFragmentParams webFragmentParams)
  {
    WebFragment webFragment = new WebFragment();
    // Stored only in a field, not in arguments, so after recreation it is null and the retained
    // holder supplies it.
    webFragment.webFragmentParams = webFragmentParams;
    return webFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Registered here and unregistered in onDestroy, so events are received for the whole fragment
    // lifetime.
    EventBus.getDefault().register(this);
    // The style must be set before onCreateDialog runs, because the dialog is built with
    // getTheme().
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    startDialogDataHolder();
  }

  /**
   * Looks for an existing instance of DialogDataHolder
   * If not, creates a new one
   */
  private void startDialogDataHolder()
  {
    // On recreation the retained holder is found by its tag in the child manager, so the params
    // from the first creation are still there.
    holder = (WebFragmentDataHolder) getChildFragmentManager().findFragmentByTag(WebFragmentDataHolder.WEB_FRAGMENT_DATA_HOLDER_TAG);

    if(holder == null)
    {
      holder = new WebFragmentDataHolder();
      // The commit is not executed immediately, but the field already references the new holder,
      // so onViewCreated can use it.
      getChildFragmentManager().beginTransaction().add(holder, WebFragmentDataHolder.WEB_FRAGMENT_DATA_HOLDER_TAG).commitAllowingStateLoss();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.full_screen_web_fragment_layout, container, false);

    WebWidgetLayout webWidgetLayout = v.findViewById(R.id.web_widget_layout);

    toolbar = v.findViewById(R.id.toolbar);
    toolbar.setNavigationOnClickListener(navigationOnClickListener);

    webWidgetController = new WebWidgetController(requireActivity(), webWidgetLayout);
    onBillingEventAction = new OnBillingEventAction(requireContext());
    // Guarantees a non-null reference so the show and dismiss callbacks only need to check get().
    if(dialogFragmentDelegateWeakReference == null)
    {
      dialogFragmentDelegateWeakReference = new WeakReference<>(null);
    }
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // A first creation copies the params into the holder. After recreation the field is null, so
    // it is read back from the holder.
    if(savedInstanceState == null)
    {
      holder.webFragmentParams = webFragmentParams;
    }
    else
    {
      webFragmentParams = holder.webFragmentParams;
    }
    // With no params there is nothing to show, so the dialog closes at once.
    if(holder.webFragmentParams == null)
    {
      dismissAllowingStateLoss();
      return;
    }

    toolbar.setTitle(holder.webFragmentParams.getTitle());

    // The share menu appears only when a shared URL is present.
    if(!Utils.isEmptyString(webFragmentParams.getSharedURL()))
    {
      toolbar.inflateMenu(R.menu.toolbar_share_colored_menu);
      toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    callUrl();
  }

  /**
   * Updates WebFragmentParams
   *
   * @param webFragmentParams is the updated instance of {@link WebFragmentParams}
   */
  public void updateWebFragmentParams(WebFragmentParams webFragmentParams)
  {
    // Both copies are updated so that a later recreation loads the new params.
    this.webFragmentParams = holder.webFragmentParams = webFragmentParams;
    callUrl();
  }

  /**
   * Shares the configured shared url thanks to system share dialog
   */
  private void shareTextUrl()
  {
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_action));
    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_article_title, webFragmentParams.getTitle(), webFragmentParams.getSharedURL()));
    startActivity(Intent.createChooser(share, getString(R.string.select_app_to_share)));
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Back first steps through WebView history, and the dialog closes only when there is no page
    // to go back to.
    Dialog dialog = new Dialog(requireContext(), getTheme())
    {
      @Override
      public void onBackPressed()
      {
        if(!webWidgetController.isBackPressedEventIntercepted())
        {
          super.onBackPressed();
        }
      }
    };

    dialog.setOnShowListener(dialogInterface ->
    {
      if(dialogFragmentDelegateWeakReference.get() != null)
      {
        dialogFragmentDelegateWeakReference.get().onShowDialog();
      }
    });

    return dialog;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    webWidgetController.resumeWebPage();
  }

  @Override
  public void onPause()
  {
    webWidgetController.pauseWebPage();

    super.onPause();
  }

  /**
   * Gives a delegate instance to the dialog fragment
   * to allow third class interactions
   *
   * @param dialogFragmentDelegate is a {@link DialogFragmentDelegate} instance
   */
  public void setDialogFragmentDelegate(DialogFragmentDelegate dialogFragmentDelegate)
  {
    dialogFragmentDelegateWeakReference = new WeakReference<>(dialogFragmentDelegate);
  }

  /**
   * Listens to unlock content events, closes the subscription screen
   * and reloads the page if the event isn't handled elsewhere
   *
   * @param unlockContentEvent is a {@link UnlockContentEvent} instance
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent)
  {
    // The subscription screen is always closed, while the progress message is only dismissed when
    // the fragment is resumed.
    Utils.closeEditorSubscriptionScreen(requireActivity());

    if(isResumed())
    {
      onBillingEventAction.dismissProgressMessageIfAny();
    }

    // After clearing, back closes the dialog instead of returning to pages loaded before the
    // unlock.
    webWidgetController.clearHistory();

    // Reloads only when the params do not mark the event as handled elsewhere.
    if(!webFragmentParams.isUnlockContentEventHandled())
    {
      callUrl();
    }
  }

  /**
   * Listens to subscription events and apply relevant action
   *
   * @param billingEvent is a {@link BillingEvent} instance
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBillingEventReceived(BillingEvent billingEvent)
  {
    // Billing events that arrive while not resumed are ignored.
    if(isResumed())
    {
      onBillingEventAction.handleBillingEvent(billingEvent, requireView());
    }
  }

  /**
   * Loads related url into webview
   */
  private void callUrl()
  {
    // HTML data takes precedence. The URL is resolved again on every call, and only when no HTML
    // data is set.
    if(Utils.isEmptyString(webFragmentParams.getHtmlData()))
    {
      webWidgetController.setUrl(webFragmentParams.getProtectedURLResolver().resolveProtectedUrl());
    }
    else
    {
      webWidgetController.setHtmlData(webFragmentParams.getHtmlData());
    }

    webWidgetController.loadWebView();
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialogInterface)
  {
    super.onDismiss(dialogInterface);

    dialogInterface.cancel();

    if(dialogFragmentDelegateWeakReference.get() != null)
    {
      dialogFragmentDelegateWeakReference.get().onDismissDialog();
    }
  }

  @Override
  public void onDestroyView()
  {
    webWidgetController.destroyWebPage();

    super.onDestroyView();
  }

  @Override
  public void onDestroy()
  {
    EventBus.getDefault().unregister(this);

    super.onDestroy();
  }

  /**
   * Retained fragment used to keep data over configuration changes
   */
  public static class WebFragmentDataHolder extends Fragment
  {
    /**
     * Retained across configuration changes so the params survive the outer fragment being
     * recreated.
     */
    private static final String WEB_FRAGMENT_DATA_HOLDER_TAG = "web_fragment_data_holder";
    private WebFragmentParams webFragmentParams;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);

      setRetainInstance(true);
    }
  }
}
