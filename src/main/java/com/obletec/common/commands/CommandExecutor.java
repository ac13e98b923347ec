/*
 * Runs a command string through a Session in nested stages: pause-separated segments that each
 * wait for the user to confirm in a dialog; inside a segment, delay-separated steps scheduled on a
 * Handler; and inside a step, plain text and special-key entries sent to the session. The public
 * executeCommand first normalises line breaks. When the text names variables and no defaults are
 * given, it asks for their values in a selector dialog before substituting them. Finishing and
 * cancelling are reported back through the Session.
 */
package com.obletec.common.commands;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.obletec.vssh.ui.ObletecAlertDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CommandExecutor {
	
	/**
	 * Receives everything execution produces: text and key codes with their modifier flags, plus
	 * finish and cancel notices; sessionData is handed through unchanged on every call.
	 */
	public static interface Session {
		FragmentActivity commandExecutorActivity();
		void commandExecutionCancel  (Object sessionData);
		void commandExecutionFinish  (Object sessionData);
		void executeCommand          (String command,     int modifiers, Object sessionData);
		void executeCommandCode      (int    commandCode, int modifiers, Object sessionData);
	}
	
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so delayed steps run on
	 * that thread and construction needs a thread with a looper.
	 */
	private final Handler mCommandHandler = new Handler();
	private Session mSession;

	public CommandExecutor(Session session) {
		mSession = session;
	}
	
	void evaluateCommandsWithSpecialKeys(
			List<Object> commands, 
			Object       sessionData) 
	{
		if (commands != null) {
			for (Object command : commands) {
				// Plain strings are sent with no modifiers.
				if (command instanceof String) {
					mSession.executeCommand((String)command, 0, sessionData);
				} else if (command instanceof Map<?,?>) {
					@SuppressWarnings("unchecked")
					Map<String, Object> mapCommand = (Map<String, Object>)command;
					int modifiers = CommandHelper.commandModifiers(mapCommand);
					for (Object commandKey : CommandHelper.commandKeys(mapCommand)) {
						if (commandKey instanceof String) {
							mSession.executeCommand((String)commandKey, modifiers, sessionData);
						} else if (commandKey instanceof Integer) {
							mSession.executeCommandCode((Integer)commandKey, modifiers, sessionData);
						}
					}
				}
			}
		}
	}
	
	void evaluateCommandsWithPauses(
			final String[] commands, 
			final String   title,
			final Object   sessionData
			) 
	{
		if (commands != null) {
			// Only the first pause segment runs now; the remaining segments wait for the continue
			// dialog.
			List<Map<String, Object>> subcommands = CommandHelper.subcommandsSepartedByDelays(commands[0]);
			evaluateCommandsWithDelays(subcommands, sessionData, 
				new CommandHandler() {
					public void commandFinished() {
						// If segments remain, the user must confirm before the next one runs, and
						// continuing recurses on the rest of the array, so three segments give two
						// prompts.
						if (commands.length > 1) {
							ObletecAlertDialogFragment.AlertDialog(
									title, 
									"Command execution is paused", 
									"Continue", 
									"Cancel", 
									null, 
									sessionData, 
									new ObletecAlertDialogFragment.SSHAlertDialogListener() {
										@Override
										public void onAlertDialogPositiveClick(ObletecAlertDialogFragment dialog) {
											evaluateCommandsWithPauses(Arrays.copyOfRange(commands, 1, commands.length), title, sessionData);
										}
										@Override
										public void onAlertDialogNegativeClick(ObletecAlertDialogFragment dialog) {
										}
										@Override
										public void onAlertDialogNeutralClick(ObletecAlertDialogFragment dialog) {
											mSession.commandExecutionCancel(sessionData);
										}
										
									}).show(
									mSession.commandExecutorActivity().getSupportFragmentManager(),
									"");
						} else {
							// The last segment has finished without a prompt, so the whole command
							// is reported as done.
							mSession.commandExecutionFinish(sessionData);
						}
					} 
				}
			);
		}
	}
	
	void evaluateCommandsWithDelays(
			final List<Map<String, Object>> commands,
			final Object      sessionData,
			final CommandHandler completionHandler
			) 
	{
		if (commands != null) {
			final Map<String, Object> command = commands.get(0);
			
			// The current step's body is sent at once, and its own delay sets the wait before the
			// next step.
			List<Object> subcommands = CommandHelper.subcommandsSepartedBySpecialKeys(CommandHelper.commandBody(command));
			evaluateCommandsWithSpecialKeys(subcommands, sessionData );
			
			if (commands.size() > 1) {
				mCommandHandler.postDelayed(
						new Runnable() {
							public void run() {
								// Works on a copy so the captured list stays unchanged; each run
								// drops the head, so n steps give n-1 delayed posts.
								List<Map<String, Object>> newCommands = new ArrayList<Map<String, Object>>(commands);
								newCommands.remove(0);
								evaluateCommandsWithDelays(newCommands, sessionData, completionHandler);
							}
						}, 
						CommandHelper.commandDelayInMs(command));
			} else {
				// Completion fires only after the final step has been sent.
				completionHandler.commandFinished();
			}
		}
	}
	
	void evaluateCommand(
			String       command,
			Map<CharSequence, CharSequence> variableValues,
			String       title,
			Object       sessionData
			) 
	{
		if (command != null) {
			if (variableValues != null) {
				// Every occurrence of each variable name is replaced by its value before pause
				// splitting, so every segment sees the substituted text.
				for (CharSequence vname : variableValues.keySet()) {
					command = command.replace(vname, variableValues.get(vname));
				}
			}
			String[] commands = CommandHelper.subcommandsSepartedByPauses(command);
			evaluateCommandsWithPauses(commands, title, sessionData);
		}
	}
	
	public void executeCommand(
			String      command, 
			String      title,
			Map<String, List<Map<String, String>>> candidates,
			Map<CharSequence, CharSequence> defaultValues,
			final Object      sessionData
			)
	{
		if (command != null) {
			// Ensures a trailing line break so the last line is submitted, and drops one leading
			// break: "ls" becomes "ls" plus a newline, and a newline plus "ls" ends up the same.
			if (!(command.endsWith("\n") || command.endsWith("\r"))) {
				command = command + "\n";
			}
			if (command.startsWith("\n") || command.startsWith("\r")) {
				command = command.substring(1);
			}
			
			final String cmdPauseSeparatedCommands = command;
			List<String> variableNames = CommandHelper.commandVariableNames(cmdPauseSeparatedCommands);
			// The selector appears only when the text names variables and no defaults were given;
			// otherwise the defaults, possibly null, are substituted directly.
			if (variableNames.size() > 0 && 
					(defaultValues == null || defaultValues.size() == 0)) 
			{
				VariableSelectorDialogFragment dialog = 
						VariableSelectorDialogFragment.instantinate(title, cmdPauseSeparatedCommands, candidates);
				dialog.setListener(new VariableSelectorDialogFragment.VariableSelectorListener() {
						@Override
						public void variableSelected(
								String command, 
								Map<CharSequence, CharSequence> variableCandidates) 
						{
							// The chosen values come back with the command text and follow the
							// same path as supplied defaults.
							evaluateCommand(command, variableCandidates, title, sessionData);
						}
						@Override
						public void variableSelectionCancelled() {
							// Cancelling the selection reports cancellation, and no text is sent.
							mSession.commandExecutionCancel(sessionData);
						}
					});
				dialog.show(mSession.commandExecutorActivity().getSupportFragmentManager(),			null);
			} else {
				evaluateCommand(cmdPauseSeparatedCommands, defaultValues, title, sessionData);
			}
			
		}
	}
	
	void executeCommand(
			String      command, 
			Map<String, List<Map<String, String>>> candidates,
			Map<CharSequence, CharSequence> defaultValues)
	{
		// Convenience overloads pass a null title and null sessionData to the full form.
		executeCommand(command, null, candidates, defaultValues, null);
	}
	
	void executeCommand(
			String      command)
	{
		executeCommand(command, null, null, null, null);
	}
	
	public interface CommandHandler {
		void commandFinished();
	}
}
