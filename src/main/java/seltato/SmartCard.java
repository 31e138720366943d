package seltato;

/** A card in a card terminal of a gematik Konnektor, as GetCards lists it. */
public class SmartCard {

	private final String cardHandle, cardType, iccsn, cardTerminalId, slotId;
	private final ConnectorService service;

	public SmartCard(String cardHandle, String cardType, String iccsn, String cardTerminalId, String slotId, ConnectorService service) {
		this.cardHandle = cardHandle;
		this.cardType = cardType;
		this.iccsn = iccsn;
		this.cardTerminalId = cardTerminalId;
		this.slotId = slotId;
		this.service = service;
	}

	public String getCardHandle() {
		return cardHandle;
	}

	/** e.g. SMC-B, HBA */
	public String getCardType() {
		return cardType;
	}

	public String getIccsn() {
		return iccsn;
	}

	public String getCardTerminalId() {
		return cardTerminalId;
	}

	public String getSlotId() {
		return slotId;
	}

	/** The service of the Konnektor that holds the card. */
	public ConnectorService getConnectorService() {
		return service;
	}
}
