/*
 * Defines the steps TicketWaiter runs in order: createTicket puts a fresh Ticket in mTicket, each
 * later step returns false to stop the run, and getTicket hands back the result.
 */
package com.velvidor.bt_print.builder;

import com.velvidor.bt_print.model.Ticket;

public abstract class AbstractTicketBuilder {
	
	protected Ticket mTicket;
	
	public final Ticket getTicket() {
		return mTicket;
	}
	
	public final void createTicket() {
		mTicket = new Ticket();
	}
	
	public abstract boolean init();
	
	public abstract boolean buildHeader();
	
	public abstract boolean buildBody();
	
	public abstract boolean buildFooter();
	
	public abstract boolean finish();
}
