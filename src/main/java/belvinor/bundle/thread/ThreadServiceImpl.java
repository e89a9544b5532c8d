/*
 * Keeps a bounded, growable pool of PoolThread workers and hands each caller's Runnable to an idle
 * one, adding a new worker while the pool is below poolMax. getThread retries getAvailableThread
 * in a loop, waiting on this object's monitor for at most one second per step. Pool access goes
 * through this instance's synchronized methods, and quit() asks every worker to stop.
 */
package belvinor.bundle.thread;

import java.util.Enumeration;
import java.util.Vector;

import belvinor.service.thread.ThreadService;

/**
 * ThreadServiceの実装クラス.
 *
 */
public class ThreadServiceImpl implements ThreadService {
	/** スレッド プール管理用. */
	private Vector threadPool;
	/** スレッド プール最大値. */
	private int poolMax;

	// ---------------------------------------------------------------------------------------------------
	//
	//　Constractor
	//
	// ---------------------------------------------------------------------------------------------------
	/**
	 * スレッド プール クラスのコンストラクタ.
	 * @param poolMax スレッド プール最大値.
	 * @param poolInit スレッド プール初期設定.
	 */
	public ThreadServiceImpl(int poolMax, int poolInit) {
		super();
		threadPool = new Vector(poolMax);
		this.poolMax = poolMax;
		
		// 初期オブジェクトの生成 (最大値を超えない)
		for(int i = 0;i<poolInit && i<poolMax;i++) {
			Thread p = new PoolThread();
			// Started without a target, the worker blocks in waitSetTarget until setTarget or
			// quit.
			p.start();		//スレッドスタート
			threadPool.addElement(p);
		}

	}
	
	// ---------------------------------------------------------------------------------------------------
	//
	//　Interface Method
	//
	// ---------------------------------------------------------------------------------------------------
	/* (非 Javadoc)
	 * @see belvinor.service.thread.ThreadService#getThread(java.lang.Runnable, long)
	 */
	public synchronized Thread getThread(Runnable r, long timeout) throws InterruptedException, IllegalArgumentException {
		Thread thread;

		if( timeout < 0) {
			throw new IllegalArgumentException("timeout is negative");
		}
	
		// Example with timeout 2500: wait 1000 leaves 1500, wait 1000 leaves 500, wait(500) sets
		// -1, then one last try returns a thread or null.
		while(true) {
			if((thread=getAvailableThread(r)) != null) {
				return thread;
			}
			// timeout -1 は待機済みを表す
			if(timeout == -1) {
				return null;
			}else if( timeout > 0 &&  timeout <= 1000) {
				wait(timeout);
				timeout = -1;
			}else {
				wait(1000);
				// A timeout of 0 is never reduced, so the loop keeps retrying every second until a
				// thread is free.
				if(timeout != 0) {
					timeout = timeout - 1000;
				}
			}
		}
	}

	/* (非 Javadoc)
	 * @see belvinor.service.thread.ThreadService#getThread(java.lang.Runnable)
	 */
	public synchronized Thread getThread(Runnable r) throws InterruptedException {
		return this.getThread(r, 0);
	}
	/* (非 Javadoc)
	 * @see belvinor.service.thread.ThreadService#getAvailableThread(java.lang.Runnable)
	 */
	public synchronized Thread getAvailableThread(Runnable r) throws InterruptedException {
		PoolThread p;

		int poolnow = threadPool.size();

		// プール中をさがしてみる
		for(int i=0; i<poolnow; i++) {
			p = (PoolThread)threadPool.elementAt(i);
			// setTarget marks the worker active before returning, so a later caller cannot pick
			// the same one.
			if( !p.isActive()) {
				p.setTarget(r);		//スレッドに仕事(Runnable)を渡す
				return p;
			}
		}
		
		// プールにない場合は、Threadを追加する
		if( poolnow < poolMax) {
			p = new PoolThread();
			// The target is set before start, so run() finds it at once and skips waiting.
			p.setTarget(r);
			p.start();
			threadPool.addElement(p);
			return p;
		}
		
		// プール最大値以上の場合は、nullのまま処理
		return null;		
	}

	/**
	 * 実行中の Threadを終了する.
	 */
	synchronized void quit()  {
		// Busy workers finish their current Runnable before they see the quit flag.
		for (Enumeration e = threadPool.elements() ; e.hasMoreElements() ;) {
			((PoolThread)e.nextElement()).quit();
		}
	}

	/* (非 Javadoc)
	 * @see belvinor.service.thread.ThreadService#getPoolMax()
	 */
	public int getPoolMax() {
		return poolMax;
	}
	/* (非 Javadoc)
	 * @see belvinor.service.thread.ThreadService#setPoolMax(int)
	 */
	public void setPoolMax(int poolMax) {
		// Lowering the value removes no existing threads; it only stops new ones being added.
		this.poolMax = poolMax;
	}
	/* (非 Javadoc)
	 * @see belvinor.service.thread.ThreadService#getUseCount()
	 */
	public int getUseCount() {
		int count = 0;
		int poolnow = threadPool.size();
		
		for(int i=0; i<poolnow; i++) {
			if(((PoolThread)threadPool.elementAt(i)).isActive()) {
				count++;
			}
		}
		
		return count;
	}
}
