import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message on whichever thread runs it and reports the outcome through showStatus.
 */
public final class SmsSender implements Runnable {

	private MainMidlet owner;
	private boolean flag;
	private String text;
	private String receiver;

	public SmsSender(final MainMidlet owner, final String text, final String receiver, final boolean option) {
		this.text = null;
		this.receiver = null;
		this.owner = null;
		this.flag = false;
		this.owner = owner;
		this.flag = option;
		final StringBuffer sb = new StringBuffer();
		if (text != null) {
			for (int i = 0; i < text.length(); ++i) {
				if (Character.isDigit(text.charAt(i))
						|| (text.charAt(i) == '+' && i == 0)) {
					sb.append(text.charAt(i));
				}
			}
		}
		this.text = AppState.concat("sms://", sb.toString());
		this.receiver = receiver;
	}

	public final void run() {
		MessageConnection messageConnection = null;
		try {
			messageConnection = (MessageConnection) Connector.open(this.text);
			final TextMessage textMessage;
			(textMessage = (TextMessage) messageConnection.newMessage("text"))
					.setPayloadText(this.receiver);
			messageConnection.send(textMessage);
			this.owner.showStatus(-1, AppState.getText(this.flag ? 71 : 106), "SMS");
		} catch (final Throwable t) {
			this.owner.showStatus(-1, AppState.getText(72), "SMS");
		} finally {
			// The connection is closed whether sending succeeded or threw.
			AppState.closeConnection(messageConnection);
		}
	}
}
