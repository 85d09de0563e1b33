/*
 * Shows one message in detail: header fields come from the MessageWithCategoryItem passed as
 * arguments, and the body is read from the local database on a background SynchroThread. When the
 * body is not stored yet, it is first downloaded from the server. Each background job reports to
 * one of three listener fields, which switch back to the UI thread to show the body or a toast.
 * The options menu offers reply and forward, which open NewMessageActivity with prefilled extras,
 * and delete, which asks for confirmation, removes the message according to its box type,
 * broadcasts the change locally and closes the activity. setArguments must run before
 * onCreateView, since the screen setup reads mItem.
 */
package com.obrovio.core.activities.messaging;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.util.UIHelper;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.DateTime;

public class MessageDetailFragment extends Fragment {

	/**
	 * Body view, assigned in initScreen; loadBodyText fills it and openForward reads it as the
	 * forwarded text.
	 */
	TextView mBodyText;
	MessageWithCategoryItem mItem;
	/**
	 * Defaults to INBOX until initScreen copies the item's box type; it decides both which menu
	 * entries show and which delete call is made.
	 */
	MessagingConnector.BoxType mBoxType = MessagingConnector.BoxType.INBOX;

    /**
     * Receives the result of loadBody; SynchroThread callbacks come off the UI thread, so the body
     * is set through runOnUiThread.
     */
    SynchroThreadListener mLoadBodyListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... data) {
            final com.obrovio.data.services.messages.Message message = (com.obrovio.data.services.messages.Message) data[0];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadBodyText(message.getBody());
                }
            });

        }

        @Override
        public void onError(final Exception exception) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        }
    };

    /**
     * Receives the result of downloadBody. On success it does not show the downloaded message
     * directly; it calls loadBody again so the text is re-read from the local database, and it
     * broadcasts that the message changed.
     */
    SynchroThreadListener mDownloadBodyListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... data) {
            final com.obrovio.data.services.messages.Message message = (com.obrovio.data.services.messages.Message) data[0];
            loadBody(message.getId());
            sendUpdateMessageBroadcast(message.getId());
        }

        @Override
        public void onError(Exception exception) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), LanguageManager.getText("CannotDownloadContentMessage"), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Receives the result of deleteMessage; on success it shows a toast, broadcasts the deleted id
     * taken from mItem and finishes the host activity, all on the UI thread.
     */
    SynchroThreadListener mDeleteMessageListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), LanguageManager.getText("MessageDeleted"), Toast.LENGTH_SHORT).show();
                    sendDeleteMessageBroadcast(mItem.getId());
                    getActivity().finish();
                }
            });

        }

        @Override
        public void onError(Exception exception) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), LanguageManager.getText("CannotDeleteMessage"), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Unpacks the message item as soon as arguments are set, so args must hold
     * EXTRA_MESSAGE_WITH_CATEGORY; a null bundle throws here.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mItem = args.getParcelable(MessageDetailActivity.EXTRA_MESSAGE_WITH_CATEGORY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        initScreen(rootView);
        return rootView;
    }

    /**
     * The body is fetched on every start rather than once in onCreateView, so the progress bar is
     * hidden again only when that load delivers text.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadBody(mItem.getId());
    }

	/**
	 * INBOX shows reply and forward, SENTBOX shows only forward, and any other box type hides
	 * both; delete keeps its inflated state. Titles come from LanguageManager.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem menuReply = menu.findItem(R.id.action_reply);
		MenuItem menuForward = menu.findItem(R.id.action_forward);
		if (mBoxType == MessagingConnector.BoxType.INBOX) {
			menuReply.setTitle(LanguageManager.getText("ReplyKey"));
			menuForward.setTitle(LanguageManager.getText("ForwardKey"));
		} else if (mBoxType == MessagingConnector.BoxType.SENTBOX) {
			menuForward.setTitle(LanguageManager.getText("ForwardKey"));
			menuReply.setVisible(false);
		} else {
			menuReply.setVisible(false);
			menuForward.setVisible(false);
		}
	}
	
	/**
	 * Returns true for every item, including ids not matched here, so each selection counts as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_reply) {
			openReply();
		} else if (item.getItemId() == R.id.action_delete) {
			beginDeleteMessage(mItem.getId());
		} else if (item.getItemId() == R.id.action_forward) {
			openForward();
		}
		return true;
	}

    private void initScreen(View view) {
		View viewCategory = view.findViewById(R.id.view_category);
		TextView textCategory = (TextView) view.findViewById(R.id.text_category);
		TextView textSubject = (TextView) view.findViewById(R.id.text_subject);
		TextView textSource = (TextView) view.findViewById(R.id.text_source);
		TextView textDate = (TextView) view.findViewById(R.id.text_date);
		mBodyText = (TextView) view.findViewById(R.id.text_body);
		
		// The stored color has no leading '#', so one is added before parsing; for example
		// "1E88E5" becomes "#1E88E5". A value Color.parseColor cannot read throws
		// IllegalArgumentException.
		viewCategory.setBackgroundColor(Color.parseColor("#" + mItem.getCategoryColor()));
		textCategory.setText(mItem.getCategoryName());
		textSubject.setText(mItem.getSubject());
		getActivity().setTitle(mItem.getSubject());
		// The box type is copied here, replacing the INBOX default, so the menu and the deletion
		// follow the item's real box.
		mBoxType = mItem.getBoxType();
		textSource.setText(mItem.getUserName());
		textDate.setText(getDateString(mItem.getTimestamp()));
	}
	
	private void loadBodyText(String body) {
		mBodyText.setText(body);
		mBodyText.setVisibility(View.VISIBLE);
		hideProgress();
	}
	
	private String getDateString(String fullDate) {
        // Timestamps arrive as day/month/year text with hours and milliseconds, and are
        // reformatted to the current language's mask.
        return DateTime.convertDateTime(fullDate, "dd/MM/yyyy HH:mm:ss.SSS", LanguageManager.getDateTimeMask());
	}

    private com.obrovio.data.services.messages.Message retrieveMessage(long messageId) {
        // Looks the message up in the local database by its id passed as a string.
        return Global.getDatabaseManager(getActivity().getApplicationContext()).getMessageById(String.valueOf(messageId));
    }

	private void hideProgress() {
        // Relies on getView, so it works only once the view exists; loadBodyText calls it on the
        // UI thread after setting the body.
        ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress_load_message);
		progress.setVisibility(View.GONE);
	}
	
	/**
	 * Deletion starts only when the user confirms; cancel just dismisses the dialog.
	 */
	private void beginDeleteMessage(final long messageId) {
		showConfirmDialog(LanguageManager.getText("DeleteMessageQuestion"), LanguageManager.getText("DeleteMessageTitle"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
        		deleteMessage(messageId);
        	}
        }, new DialogInterface.OnClickListener() {            
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
	}
	
	private void showConfirmDialog(String msg, String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		// Builds the OK/Cancel dialog through UIHelper with localized delete texts and shows it at
		// once.
		UIHelper.createConfirmDialog(getActivity(), LanguageManager.getText("DeleteMessageQuestion"), LanguageManager.getText("DeleteMessageTitle"),
				LanguageManager.getText("OK"), positiveListener,
				LanguageManager.getText("Cancel"), negativeListener).show();
	}
	
	private void openReply() {
		Intent intent = new Intent(getActivity(), NewMessageActivity.class);
		String subject = mItem.getSubject();
		// The prefix is added only once: a subject "Agenda" becomes prefix + " Agenda", while a
		// subject already starting with the prefix is kept as is, so replying to a reply does not
		// stack prefixes.
		if (!subject.startsWith(LanguageManager.getText("ReplayAbreviation"))) {
			subject = LanguageManager.getText("ReplayAbreviation") + " " + subject;
		}
		intent.putExtra(NewMessageActivity.EXTRA_SUBJECT, subject);
		// The reply is addressed to the message's source.
		intent.putExtra(NewMessageActivity.EXTRA_USER_TO, mItem.getSource());
		intent.putExtra(NewMessageActivity.EXTRA_CATEGORY, mItem.getCategoryId());
		getActivity().startActivity(intent);
	}
	
	private void openForward() {
		Intent intent = new Intent(getActivity(), NewMessageActivity.class);
		String subject = mItem.getSubject();
		if (!subject.startsWith(LanguageManager.getText("ForwardAbreviation"))) {
			subject = LanguageManager.getText("ForwardAbreviation") + " " + subject;
		}
		intent.putExtra(NewMessageActivity.EXTRA_SUBJECT, subject);
		// Forward sets no recipient and copies whatever text the body view holds at that moment.
		intent.putExtra(NewMessageActivity.EXTRA_BODY, mBodyText.getText().toString());
		intent.putExtra(NewMessageActivity.EXTRA_CATEGORY, mItem.getCategoryId());
		getActivity().startActivity(intent);
	}

    /**
     * Sends the id under MessagingActivity's update action through LocalBroadcastManager, which
     * delivers only inside this app.
     */
    private void sendUpdateMessageBroadcast(long messageId) {
        Intent intent = new Intent(MessagingActivity.ACTION_UPDATE_MESSAGE);
        intent.putExtra(MessagingActivity.EXTRA_MESSAGE_ID, messageId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Same as the update broadcast but under the delete action, sent after a successful deletion.
     */
    private void sendDeleteMessageBroadcast(long messageId) {
        Intent intent = new Intent(MessagingActivity.ACTION_DELETE_MESSAGE);
        intent.putExtra(MessagingActivity.EXTRA_MESSAGE_ID, messageId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Reads the message from the local database on a SynchroThread. A null body means it is not
     * stored yet, so downloadBody takes over and mLoadBodyListener receives nothing for this
     * round. Any exception, including one from a null message, goes to error.
     */
    private void loadBody(final long messageId) {

        SynchroThread thread = new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    final com.obrovio.data.services.messages.Message message = retrieveMessage(messageId);
                    final String body = message.getBody();
                    // Body not stored locally yet: fetch it from the server
                    if (body == null) {
                        downloadBody(message.getId());
                    } else {
                        success(message);
                    }
                } catch (Exception ex) {
                    error(ex);
                }
            }
        };
        thread.setSynchroThreadListener(mLoadBodyListener);
        thread.start();
    }

    /**
     * Fetches the message through MessagingManager by its id as a string; mDownloadBodyListener
     * then restarts loadBody.
     */
    private void downloadBody(final long messageId) {

        SynchroThread thread = new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    com.obrovio.data.services.messages.Message message = MessagingManager.downloadAndInsertMessage(String.valueOf(messageId));
                    success(message);
                } catch (Exception ex) {
                    error(ex);
                }
            }
        };
        thread.setSynchroThreadListener(mDownloadBodyListener);
        thread.start();
    }

    /**
     * Builds a Message that carries only the id, which is all the delete calls here are given.
     * INBOX deletes as receiver and SENTBOX as sender through MessagingManager, while OUTBOX
     * removes only the local database row.
     */
    private void deleteMessage(final long messageId) {

        SynchroThread thread = new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    com.obrovio.data.services.messages.Message message = new com.obrovio.data.services.messages.Message();
                    message.setId(messageId);
                    if (mBoxType == MessagingConnector.BoxType.INBOX) {
                        MessagingManager.deleteReceiverMessage(message);
                    } else if (mBoxType == MessagingConnector.BoxType.SENTBOX) {
                        MessagingManager.deleteSenderMessage(message);
                    } else if (mBoxType == MessagingConnector.BoxType.OUTBOX) {
                        Global.getDatabaseManager().deleteMessageById(String.valueOf(messageId));
                    }
                    success(message);
                } catch (Exception ex) {
                    error(ex);
                }
            }
        };
        thread.setSynchroThreadListener(mDeleteMessageListener);
        thread.start();
    }

    /**
     * Posts to the activity's UI thread only while the fragment is attached; once getActivity is
     * null, the runnable is dropped.
     */
    private void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

}
