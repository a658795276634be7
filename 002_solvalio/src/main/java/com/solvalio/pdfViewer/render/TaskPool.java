/*
 * Tracks which tiles own cache image slots, in a fixed array ordered from oldest to newest, where
 * null marks a free entry. Every method except getTasks locks on the array.
 */
package com.solvalio.pdfViewer.render;

import com.solvalio.pdf.model.PDFPage;

public class TaskPool{
	private RenderTile[] tasks;
	
	public TaskPool(int size){
		tasks = new RenderTile[size];
	}

	/**
	 * Returns false if the task is absent; otherwise shifts later entries left, so [A,B,C] with A
	 * moved becomes [B,C,A].
	 */
	public boolean moveTaskToEnd(RenderTile task){
		synchronized(tasks){
			int startIdx = -1;
			for (int i = 0; i < tasks.length; i++){
				if (tasks[i] == task){
					startIdx = i;
					break;
				}
			}
			
			if (startIdx > -1){
				for (int i = startIdx + 1; i < tasks.length; i++)
					tasks[i - 1] = tasks[i];
				tasks[tasks.length - 1] = task;
			}
			
			return startIdx > -1;
		}
	}
	
	public boolean isFull(){
		synchronized(tasks){
			for (int i = 0; i < tasks.length; i++){
				if (tasks[i] == null)
					return false;
			}
			
			return true;
		}
	}
	
	/**
	 * If the task is absent it drops tasks[0], so adding D to [A,B,C] gives [B,C,D] and returns A
	 * with index -1; it returns null when the task was already present.
	 */
	public RenderTile addTask(RenderTile task){
		synchronized(tasks){
			RenderTile rel = null;
			
			if (!moveTaskToEnd(task)){
				rel = tasks[0];
				for (int i = 1; i < tasks.length; i++)
					tasks[i-1] = tasks[i];
				tasks[tasks.length - 1] = task;
			}

			if (rel != null)
				rel.setIndex(-1);
			return rel;
		}
	}
	
	public void releaseTask(RenderTile task){
		synchronized(tasks){
			for (int i = 0; i < tasks.length; i++){
				if (tasks[i] == task){
					tasks[i].setIndex(-1);
					tasks[i] = null;
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the live array without taking the lock.
	 */
	public RenderTile[] getTasks(){
		return tasks;
	}
	
	/**
	 * Frees the oldest occupied entry and returns its image index, or -1 when the pool is empty.
	 */
	public int takeNextIndex(){
		synchronized(tasks){
			int index = -1;
			for (int i = 0; i < tasks.length; i++){
				if (tasks[i] != null){
					index = tasks[i].getIndex();
					tasks[i].setIndex(-1);
					tasks[i] = null;
					break;
				}
			}
			
			return index;
		}
	}


	/**
	 * Tiles are matched to the page by identity.
	 */
	public void releaseTasksFor(PDFPage page) {
		synchronized(tasks){
			for (int i = 0; i < tasks.length; i++){
				if (tasks[i] != null && tasks[i].getPage() == page){
					tasks[i].setIndex(-1);
					tasks[i] = null;
				}
			}
		}
	}
}
