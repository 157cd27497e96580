/*
 * Shows a dialog that plays one audio file with a MediaPlayer, using play and stop check boxes, a
 * seek bar and three time labels. createDialog builds the player, prepares it through init and
 * wires every listener. doStart starts playback and a Handler loop that polls the position until
 * playback ends; then it either rewinds the player (reset plus init) or closes the dialog. Two
 * preference flags carry state from one dialog to the next: key_player_closed selects autostart or
 * restore on show, and key_player_isplaying records whether sound was playing at dismiss.
 * Dismissing releases the player.
 */
package com.melsatia.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatia.androidlib.JPathHelper;
import com.melsatia.androidlib.JPreferencesHelper;

import java.io.File;

// -----------------------------------------------------
// Simple Player class
// -----------------------------------------------------
public final class JPlayer
{
	private static final int PLAYSTREAM = AudioManager.STREAM_MUSIC;
	/**
	 * Polling period in milliseconds; createDialog quarters it to 250 for files shorter than 20
	 * seconds.
	 */
	private static final int PLAYER_UPDATE_INTERVAL = 1000;

	protected Activity m_activity;
	protected String m_file;

	protected MediaPlayer m_player;

	/**
	 * Set by the Stop button and cleared by Play; when set, the end of playback rewinds instead of
	 * closing the dialog.
	 */
	protected boolean m_bStopCmd = false;
	protected int m_updateInterval = PLAYER_UPDATE_INTERVAL;

	/**
	 * Becomes true only after doStart has started playback without an exception, and false again
	 * when polling sees playback stopped; saved to preferences on dismiss.
	 */
	protected boolean m_bPlay = false;

	/**
	 * Duration in milliseconds of the prepared file, or 0 when init fails; it is the seek bar
	 * maximum and the base of the remaining-time label.
	 */
	protected long m_totalTime;

	protected TextView m_ctrl_playPos, m_ctrl_remain, m_ctrl_total;
	protected CheckBox m_ctrl_play, m_ctrl_stop;
	protected SeekBar m_ctrl_bar;

	protected AlertDialog m_dialog;

	public JPlayer(Activity activity, String file)
	{
		m_activity = activity;
		m_file = file;
	}

	/**
	 * Applies the drawable as the button background and requests a new layout so the changed
	 * background is measured.
	 */
	private void fixButton(Button ctrl, int drawableID)
	{
		ctrl.setBackgroundResource(drawableID);
		ctrl.requestLayout();
	}

	public Dialog createDialog()
	{
		//Player Panel
		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
		LayoutInflater inflater = LayoutInflater.from(m_activity);
		View layout = inflater.inflate(R.layout.player, null);
		builder.setView(layout);

		m_ctrl_play = (CheckBox) layout.findViewById(R.id.play);
		m_ctrl_stop = (CheckBox) layout.findViewById(R.id.stop);

		m_ctrl_bar = (SeekBar) layout.findViewById(R.id.playpos);
		m_ctrl_remain = (TextView) layout.findViewById(R.id.remain_display);
		m_ctrl_playPos = (TextView) layout.findViewById(R.id.playpos_display);
		m_ctrl_total = (TextView) layout.findViewById(R.id.total_display);

		fixButton(m_ctrl_play, R.drawable.play);
		fixButton(m_ctrl_stop, R.drawable.player_stop);

		//Caption
		builder.setTitle(R.string.caption_player);
		builder.setMessage(JPathHelper.getFileName(m_file));
		builder.setIcon(R.drawable.player);

		// A fresh player for each dialog; the dismiss listener releases it through stop() and sets
		// the field to null.
		m_player = new MediaPlayer();

		try
		{
			// If init fails, the duration stays 0, so the seek bar maximum is 0 and both time
			// labels show zero. Exceptions in this block are ignored so the dialog is still built.
			if (init())
				m_totalTime = m_player.getDuration();
			else
				m_totalTime = 0;

			String time = MainActivity.buildTimeString((int)m_totalTime, false);

			m_ctrl_total.setText(time);
			m_ctrl_remain.setText(time);

			m_ctrl_bar.setMax((int)m_totalTime);

			m_ctrl_playPos.setText(MainActivity.buildTimeString(0, false));

			// Example: a 15000 ms file gives 1000 / 4 = 250 ms between updates, so short clips
			// move the bar more smoothly.
			if (m_totalTime < 20000)
				m_updateInterval /= 4;
		}
		catch (Exception e)
		{
		}

		m_ctrl_play.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doStart();
			}
		});

		m_ctrl_stop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The flag must be set before doStop stops the player. The polling loop then sees
				// playback ended and rewinds instead of closing the dialog.
				m_bStopCmd = true;
				doStop();
			}
		});

		m_dialog = builder.create();
		m_dialog.setCanceledOnTouchOutside(true);

		m_dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// Each show starts with play enabled and stop disabled; doStart enables stop once
				// playback runs.
				m_ctrl_play.setChecked(false);
				m_ctrl_play.setEnabled(true);

				m_ctrl_stop.setChecked(false);
				m_ctrl_stop.setEnabled(false);

				// key_player_closed defaults to true and is set again by removeFromActivity, so a
				// dialog opened after a real close follows the autostart preference. A dialog
				// shown again without that close restores the saved playing state instead.
				if (JPreferencesHelper.getBooleanFromPreferences(PreferenceManager.getDefaultSharedPreferences(m_activity), m_activity.getString(R.string.key_player_closed), true))
				{
					if (JPreferencesHelper.getBooleanFromPreferences(PreferenceManager.getDefaultSharedPreferences(m_activity), m_activity.getString(R.string.key_player_autostart), m_activity.getResources().getBoolean(R.bool.def_player_autostart)))
						doStart();
				}
				else
				{
					if (JPreferencesHelper.getBooleanFromPreferences(PreferenceManager.getDefaultSharedPreferences(m_activity), m_activity.getString(R.string.key_player_isplaying), false))
						doStart();
				}

				// Clearing the flag marks this dialog as open until removeFromActivity runs.
				JPreferencesHelper.setBooleanToPreferences(PreferenceManager.getDefaultSharedPreferences(m_activity), m_activity.getString(R.string.key_player_closed), false);
			}
		});

		m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				removeFromActivity();
			}
		});

		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// The playing state is saved before stop() releases the player, because release
				// makes it impossible to read.
				JPreferencesHelper.setBooleanToPreferences(PreferenceManager.getDefaultSharedPreferences(m_activity), m_activity.getString(R.string.key_player_isplaying), m_bPlay);
				stop();
			}
		});

		m_ctrl_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{

				try
				{
					if (fromUser)
					{
						// While playing, a drag seeks right away and the next poll updates the
						// labels. While not playing, only the labels follow the thumb, and doStart
						// later seeks to the bar's progress.
						if (m_player.isPlaying())
							m_player.seekTo(progress);
						else
						{
							m_ctrl_remain.setText(MainActivity.buildTimeString((int) (m_totalTime - progress), false));
							m_ctrl_playPos.setText(MainActivity.buildTimeString(progress, false));
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		});

		return m_dialog;
	}

	/**
	 * The file must exist and be readable; prepare runs synchronously. Any failure shows a toast
	 * with the path formatted into notify_play_error and returns false. This method is also called
	 * after reset(), which returns the player to idle, so the data source has to be set again.
	 */
	private boolean init()
	{
		try
		{
			File tmpFile = new File(m_file);

			if (tmpFile.exists() && tmpFile.canRead())
			{
				m_player.setDataSource(m_file);
				m_player.setAudioStreamType(PLAYSTREAM);
				m_player.prepare();
				return true;
			}
		}
		catch (Exception e)
		{
		}

		Toast.makeText(m_activity, String.format(m_activity.getString(R.string.notify_play_error), m_file), Toast.LENGTH_LONG).show();

		return false;
	}

	/**
	 * Stops, then resets and re-prepares so Play can start again. Exceptions from stop() are
	 * ignored so reset still runs. The seek bar is not moved here; the polling loop rewinds it
	 * when it sees playback ended.
	 */
	private void doStop()
	{
		try
		{
			m_player.stop();
		}
		catch (Exception e)
		{
		}
		try
		{
			m_player.reset();
			init();
		}
		catch (Exception e)
		{
		}

		m_ctrl_play.setChecked(false);
		m_ctrl_stop.setChecked(false);
		m_ctrl_stop.setEnabled(false);
	}

	/**
	 * m_bPlay is cleared first so that, if start throws, the final setChecked leaves the play box
	 * unchecked.
	 */
	private void doStart()
	{
		m_bPlay = false;
		m_bStopCmd = false;

		try
		{
			// Playback begins at the seek bar position, so a thumb moved while stopped sets the
			// start point.
			m_player.seekTo(m_ctrl_bar.getProgress());
			m_player.start();

			m_ctrl_stop.setEnabled(true);

			// A one-element array lets the anonymous Handler refer to itself when it schedules its
			// next message.
			final Handler[] updateHandler = new Handler[1];

			updateHandler[0] = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					boolean bFlag = true;

					try
					{
						if (m_player.isPlaying())
						{
							int pos = m_player.getCurrentPosition();
							m_ctrl_remain.setText(MainActivity.buildTimeString((int) (m_totalTime - pos), false));
							m_ctrl_playPos.setText(MainActivity.buildTimeString(pos, false));
							m_ctrl_bar.setProgress(m_player.getCurrentPosition());
						}
						else
						{
							m_bPlay = false;

							// Playback has ended. If Stop was pressed, or close-after-play is off,
							// the player is re-prepared and the controls are rewound; otherwise
							// the dialog is closed. Either way the loop ends.
							if (m_bStopCmd || !JPreferencesHelper.getBooleanFromPreferences(PreferenceManager.getDefaultSharedPreferences(m_activity), m_activity.getString(R.string.key_player_closeafterplay), m_activity.getResources().getBoolean(R.bool.def_player_closeafterplay)))
							{
								try
								{
									m_player.reset();
									init();
								}
								catch (Exception e)
								{
								}

								m_ctrl_bar.setProgress(0);

								m_ctrl_play.setChecked(false);
								m_ctrl_stop.setChecked(false);
								m_ctrl_stop.setEnabled(false);

								bFlag = false;
							}
							else
							{
								try
								{
									removeFromActivity();
								}
								catch (Exception e)
								{
								}

								bFlag = false;
							}
						}
					}
					catch (Exception e)
					{
						// The player is gone once the dialog was dismissed.
						bFlag = false;
					}

					// The loop ends once playback has stopped and been handled, or the player is gone.
					if (bFlag)
						updateHandler[0].sendEmptyMessageDelayed(0, m_updateInterval);
				}
			};

			updateHandler[0].sendEmptyMessageDelayed(0, m_updateInterval);

			m_bPlay = true;
		}
		catch (Exception e)
		{
		}
		m_ctrl_play.setChecked(m_bPlay);
	}

	/**
	 * The null check lets this run more than once. Each call is wrapped separately so release()
	 * still runs when stop() throws in the player's current state.
	 */
	private void stop()
	{
		if (m_player != null)
		{
			try
			{
				m_player.stop();
			}
			catch (Exception e)
			{
			}
			try
			{
				m_player.release();
			}
			catch (Exception e)
			{
			}
			m_player = null;
		}
	}

	/**
	 * removeDialog dismisses the managed dialog, which runs the dismiss listener and so stop(),
	 * and discards it. Marking the player closed makes the next dialog use the autostart
	 * preference.
	 */
	private void removeFromActivity()
	{
		try
		{
			m_activity.removeDialog(MainActivity.PLAYDIALOG_ID);
		}
		catch (Exception e)
		{
		}

		JPreferencesHelper.setBooleanToPreferences(PreferenceManager.getDefaultSharedPreferences(m_activity), m_activity.getString(R.string.key_player_closed), true);
	}
}
