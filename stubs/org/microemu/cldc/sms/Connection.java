/*
 * Stand-in for the phone's SMS radio: MicroEmulator's Connector opens "sms://" addresses with
 * this class. send refuses an address with no number and appends each message, as
 * "number<TAB>text" on one line, to the outbox file named by the system property sms.outbox.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String number;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.number = name.substring(name.indexOf("://") + 3);
		return connection;
	}

	/**
	 * The type is ignored and a TextMessage always comes back, whereas WMA gives a BinaryMessage
	 * for the binary type.
	 */
	public Message newMessage(String type) {
		return new TextMessage() {
			private String text;

			public void setPayloadText(String text) {
				this.text = text;
			}

			public String getPayloadText() {
				return text;
			}
		};
	}

	public void send(Message message) throws IOException {
		if (number.replace("+", "").isEmpty()) {
			throw new IOException("no number");
		}
		String outbox = System.getProperty("sms.outbox", "outbox.txt");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8")) {
			out.write(number + "\t" + ((TextMessage) message).getPayloadText().replace('\n', ' ') + "\n");
		}
	}

	public void close() {
	}
}
