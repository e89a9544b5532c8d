package belvinor.bundle.thread;

/**
 * プールされる Thread Class.
 *
 */
public class PoolThread extends Thread {
	/** スレッド使用中フラグ. */
	private boolean active = false;
	/** 実行したい Runnableの Instance. */
	private Runnable target;
	/** スレッド終了フラグ. */
	private boolean quit = false;

	/**
	 * 実際に実行される部分のメソッド.
	 */
	public void run() {
		// quit is checked only between jobs, so a running target always finishes first.
		while(!quit) {
			try {
				waitSetTarget();
			
				if (target != null) {
					target.run();
				}
				// Clearing target and active makes this thread reusable by the pool; under the lock,
				// so the pool sees both and setTarget() cannot come between them.
				synchronized(this) {
					target = null;
					active = false;
				}
			}catch (InterruptedException e) {
				System.err.println("" + e);
			}
		}
	}
	/**
	 * このスレッドが使用中かどうかの Getterメソッド.
	 * @return boolean this.active の値を返す.
	 */
	synchronized boolean isActive() {
		return active;
	}

	/**
	 * 任意の Runnableインタフェース Interfaceの実装クラスをセットするメソッド.
	 * @param target Runnableインタフェース Interfaceの実装
	 */
	synchronized void setTarget(Runnable target) {
		this.target = target;
		active = true;
		notify();
	}
	
	/**
	 * setTarget()メソッドにより Runnableがセットされるのを待つメソッド.
	 * @exception InterruptedException Interrupt時の例外
	 */
	synchronized void waitSetTarget() throws InterruptedException{
		// A target or quit set before this call returns at once, so a notify sent before wait()
		// is not lost. On quit with no target it returns and run() exits.
		while(!quit) {		// Quit時は待機を終える
			if(target != null)	return;
			wait();
		}
	}
	
	/**
	 * スレッドを終了する.
	 */
	synchronized void quit() {
		quit = true;	//スレッド終了
		notify();		//スレッド解放
	}
	
	
}
