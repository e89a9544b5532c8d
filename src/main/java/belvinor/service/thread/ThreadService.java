package belvinor.service.thread;

/**
 * スレッド プール管理 API インタフェースクラス.
 *
 */
public interface ThreadService {
	
	/**
	 * スレッド プールから Threadを Getする.
	 * 全スレッドがビジーの場合、プール内にあるスレッドが
	 * idleになるのを待つ.
	 * @param r Runnableインターフェースを実装したインスタンス.
	 * @param timeout スレッドがidleになるのを待つ時間(ms).
	 * @return Thread スレッド プールから Getした Threadを戻す.
	 * @exception InterruptedException 待機中の割り込み例外.
	 * @exception IllegalArgumentException timeoutが負数の場合の例外.
	 */
	Thread getThread(Runnable r, long timeout) throws InterruptedException, IllegalArgumentException;

	/**
	 * スレッド プールから Threadを Getする.
	 * 全スレッドがビジーの場合、プール内にあるスレッドが
	 * idleになるまで wait状態を続ける.<br>
	 * timeoutの値引き数に 0を指定したものと等価.
	 * @param r Runnableインターフェースを実装したインスタンス.
	 * @return Thread スレッド プールから Getした Threadを戻す.
	 * @exception InterruptedException 待機中の割り込み例外.
	 */
	Thread getThread(Runnable r) throws InterruptedException;
	
	/**
	 * スレッド プールから Threadを Getする.
	 * 全スレッドがビジーの場合、すぐに nullを返す.
	 * @param r Runnableインターフェースを実装したインスタンス.
	 * @return Thread スレッド プールから Getした Threadを戻す.
	 * @exception InterruptedException 割り込み例外.
	 */
	Thread getAvailableThread(Runnable r) throws InterruptedException;
	
	// 以下、アクセサメソッド
	/**
	 * poolにある Threadの最大数を取得する.
	 * @return poolにある Threadの最大数を返す.
	 */
	int getPoolMax();
	/**
	 * poolにある Threadの最大数をセットする.
	 * @param poolMax poolにある Threadの最大数をセットする.
	 */
	void setPoolMax(int poolMax);
	/**
	 * 仕事中の Thread数を取得する.
	 * @return poolにある仕事中の Thread数を返す.
	 */
	int getUseCount();

}
