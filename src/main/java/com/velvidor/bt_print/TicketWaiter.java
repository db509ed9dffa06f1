/*
 * Runs a ticket builder's steps on a new background thread and reports the outcome to a Handler.
 * buildTicket calls createTicket, init, buildHeader, buildBody, buildFooter and finish in that
 * order, sending MESSAGE_TICKET_FAILED at the first step that returns false, or
 * MESSAGE_TICKET_READY once all succeed. setTicketBuilder must come first, and getTicket gives the
 * result after the ready message.
 */
package com.velvidor.bt_print;

import android.os.Handler;

import com.velvidor.bt_print.builder.AbstractTicketBuilder;
import com.velvidor.bt_print.model.Ticket;

public final class TicketWaiter {
	
	public static final int MESSAGE_TICKET_READY = 0;
	public static final int MESSAGE_TICKET_FAILED = 1;
	
	private AbstractTicketBuilder mTicketBuilder;
	
	public void setTicketBuilder(AbstractTicketBuilder ticketBuilder) {
		mTicketBuilder = ticketBuilder;
	}

	public void buildTicket(final Handler handler) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mTicketBuilder.createTicket();
				
				if (!mTicketBuilder.init()) {
					handler.obtainMessage(MESSAGE_TICKET_FAILED).sendToTarget();
					return;
				}
				
				if (!mTicketBuilder.buildHeader()) {
					handler.obtainMessage(MESSAGE_TICKET_FAILED).sendToTarget();
					return;
				}
				
				if (!mTicketBuilder.buildBody()) {
					handler.obtainMessage(MESSAGE_TICKET_FAILED).sendToTarget();
					return;
				}
				
				if (!mTicketBuilder.buildFooter()) {
					handler.obtainMessage(MESSAGE_TICKET_FAILED).sendToTarget();
					return;
				}
				
				if (!mTicketBuilder.finish()) {
					handler.obtainMessage(MESSAGE_TICKET_FAILED).sendToTarget();
					return;
				}
				
				handler.obtainMessage(MESSAGE_TICKET_READY).sendToTarget();
			}
		}).start();
	}
	
	public Ticket getTicket() {
		return mTicketBuilder.getTicket();
	}
}
