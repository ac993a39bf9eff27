/*
 * Blocks on the shared queue and writes each message, in queue order, to every socket in the
 * shared client list. Sockets whose write fails are collected during the locked pass, then closed
 * and removed after it. Removing a socket from the list while the for-each loop is running would
 * throw ConcurrentModificationException.
 */
package network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class DataSender implements Runnable {

	public DataSender(List<Socket> clientList, LinkedBlockingQueue<byte[]> messageQueue) {
		this.clientList = clientList;
		this.messageQueue = messageQueue;
	}

	@Override
	public void run() {
		byte[] message = {0};
		List<Socket> remove = new ArrayList<Socket>();
		while (true) {
			try {
				message = messageQueue.take();
				// Iteration must hold the list's lock, clients are added concurrently
				synchronized (clientList) {
					for (Socket s : clientList) {
						try {
							OutputStream out = s.getOutputStream();
							out.write(message);
							out.flush();
						} catch (IOException e) {
							remove.add(s);
						}
					}
				}
				for(Socket s : remove){
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					clientList.remove(s);
					System.out.println("Client disconnected!");
					System.out.println("We have " + clientList.size() + " client(s) connected.");
				}
				// A fresh list for each message keeps sockets that were already removed from being
				// closed and removed again on later rounds.
				remove = new ArrayList<Socket>();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private List<Socket> clientList;
	private int clientCount;
	private LinkedBlockingQueue<byte[]> messageQueue;
}
