/*
 * Stand-in for a card terminal (a device): a javax.smartcardio provider with one terminal that
 * holds the SimulatedStarcos card set in CardTerminalStandIn.card (null: no card). The product does
 * not know it; a run selects it with
 *   -Djava.security.properties=stubs/standin.security
 *   -Djavax.smartcardio.TerminalFactory.DefaultType=CardTerminalStandIn
 * and inserts the card that StandIns wrote with -Dstandin.card=<card.p12> (PIN -Dstandin.pin,
 * default 123456; image ID -Dstandin.image, default 02000008).
 */
package stubs;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class CardTerminalStandIn extends Provider {

	/** The card in the terminal, or null. */
	public static volatile SimulatedStarcos card;

	static {
		String p12 = System.getProperty("standin.card");
		try {
			if (p12 != null)
				card = SimulatedStarcos.load(p12, java.util.HexFormat.of().parseHex(System.getProperty("standin.image", "02000008")),
						System.getProperty("standin.pin", "123456"));
		} catch (Exception e) {
			System.err.println("Stand-in card " + p12 + " cannot be read: " + e);
		}
	}

	public CardTerminalStandIn() {
		super("CardTerminalStandIn", "1.0", "Card terminal stand-in with a simulated Starcos 3.5 card");
		put("TerminalFactory.CardTerminalStandIn", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {

		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State state) {
					boolean present = card != null;
					if (state == State.CARD_ABSENT ? present : state == State.CARD_PRESENT && !present)
						return Collections.emptyList();
					return Collections.singletonList(TERMINAL);
				}

				@Override
				public boolean waitForChange(long timeout) {
					// Returns false at once; in javax.smartcardio this call blocks until a card
					// change or the timeout.
					return false;
				}
			};
		}
	}

	static final CardTerminal TERMINAL = new CardTerminal() {
		@Override
		public String getName() {
			return "Stand-in card terminal";
		}

		@Override
		public Card connect(String protocol) throws CardException {
			SimulatedStarcos c = card;
			if (c == null)
				throw new CardNotPresentException("No card in the stand-in terminal");
			return new SimCard(c);
		}

		@Override
		public boolean isCardPresent() {
			return card != null;
		}

		@Override
		public boolean waitForCardPresent(long timeout) {
			return isCardPresent();
		}

		@Override
		public boolean waitForCardAbsent(long timeout) {
			return !isCardPresent();
		}
	};

	static class SimCard extends Card {
		final SimulatedStarcos sim;
		final CardChannel channel = new CardChannel() {
			@Override
			public Card getCard() {
				return SimCard.this;
			}

			@Override
			public int getChannelNumber() {
				return 0;
			}

			@Override
			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				if (card != sim)
					throw new CardException("Card removed");
				return new ResponseAPDU(sim.process(command.getBytes()));
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
				byte[] cmd = new byte[command.remaining()];
				command.get(cmd);
				byte[] resp = transmit(new CommandAPDU(cmd)).getBytes();
				response.put(resp);
				return resp.length;
			}

			// Does nothing here, while javax.smartcardio's basic channel throws
			// IllegalStateException on close.
			@Override
			public void close() {
			}
		};

		SimCard(SimulatedStarcos sim) {
			this.sim = sim;
		}

		@Override
		public ATR getATR() {
			return new ATR(new byte[] { 0x3B, (byte) 0xD8, 0x18, (byte) 0xFF, (byte) 0x81, (byte) 0xB1, (byte) 0xFE, 0x45, 0x1F, 0x03 });
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			return channel;
		}

		@Override
		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("No logical channels");
		}

		@Override
		public void beginExclusive() {
		}

		@Override
		public void endExclusive() {
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			throw new CardException("No control commands");
		}

		/**
		 * Ignores reset and leaves the card usable, unlike javax.smartcardio, where later card
		 * calls on a disconnected Card throw IllegalStateException.
		 */
		@Override
		public void disconnect(boolean reset) {
		}
	}
}
