import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

	private MainMidlet owner;
	private boolean flag;
	private String address;
	private String message;

	public SmsSender(final MainMidlet owner, final String number, final String message, final boolean option) {
		this.owner = owner;
		this.flag = option;
		final StringBuffer sb = new StringBuffer();
		if (number != null) {
			for (int i = 0; i < number.length(); ++i) {
				// A '+' is kept only as the first character: "+12 34-5" becomes "+12345" and "1+2"
				// becomes "12".
				if (Character.isDigit(number.charAt(i))
						|| (number.charAt(i) == '+' && i == 0)) {
					sb.append(number.charAt(i));
				}
			}
		}
		this.address = AppState.concat("sms://", sb.toString());
		this.message = message;
	}

	public final void run() {
		MessageConnection messageConnection = null;
		try {
			messageConnection = (MessageConnection) Connector.open(this.address);
			final TextMessage textMessage = (TextMessage) messageConnection.newMessage("text");
			textMessage.setPayloadText(this.message);
			messageConnection.send(textMessage);
			// The success text depends on the option flag; any Throwable, including a failed open,
			// gives text 72.
			this.owner.showStatus(-1, AppState.getText(this.flag ? 71 : 106), "SMS");
		} catch (final Throwable t) {
			this.owner.showStatus(-1, AppState.getText(72), "SMS");
		} finally {
			AppState.closeConnection(messageConnection);
		}
	}
}
