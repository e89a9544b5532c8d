package belvinor.bundle.thread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * スレッド プール機能提供 Bundle Class Activator実装クラス.
 *
 */
public class BundleActivatorImpl implements BundleActivator{
	/** スレッド プール管理 API 実装クラス. */
	private ThreadServiceImpl threadService;
	/** サービス登録用変数. */
	private ServiceRegistration registration = null;
	/** 属性キー. */
	private String []keys = { "belvinor.thread.max" , "belvinor.thread.init" };
	/** スレッド プール属性(0:最大値, 1:初期設定値). */
	private int []intProp = { 10, 5 };
	/** システム Property 取得フラグ(0:最大値, 1:初期設定値). */
	private boolean []sysProp = { false , false };
	/** システム Property 取得数. */
	private int getcnt = 0;	

	/**
	 * BundleActivator.start()実装.
	 */
    public void start(BundleContext context) throws Exception {
		InputStream in = null;
		// システムプロパティから、属性値を取得
		for (int i=0; i<keys.length; i++) {
			try {
				String value = System.getProperty(keys[i]);
				if(value != null){
					intProp[i] = Integer.parseInt(value);
					sysProp[i] = true;
					getcnt++;
				}
			} catch (Exception e) {
				System.out.println("System Property : "+keys[i]+" get error : "+e);
			}
		}
		// システムプロパティから、プロパティファイル名を取得し、読み込む
		if(getcnt < keys.length) {
			String fileName = System.getProperty("belvinor.thread.property");
			if(fileName != null){
					// The property holds a URL string, not a plain path; an unknown scheme or
					// unreachable resource throws out of start().
					URL url = new URL(fileName);
					in = url.openStream();
					try {
						if(in != null) {
							readProperties(in);
						}else {
							System.out.println("belvinor.thread.property : "+fileName+" is not exists");
							System.out.println("use a default and SystemProperty.");
						}
					} finally {
						if(in != null)	in.close();
					}
			}
		}
		// スレッド プール API実装クラスを生成し、スレッド サービスを提供する
		threadService = new ThreadServiceImpl(intProp[0], intProp[1]);
		registration = context.registerService("belvinor.service.thread.ThreadService", threadService, null);
    }
    
    /**
     * BundleActivator.stop()実装.
     */
	public void stop(BundleContext context) throws Exception {
		// Pool threads are told to quit before the service is unregistered; jobs already running
		// are not interrupted.
		threadService.quit();
		if(registration != null){
			registration.unregister();
			registration = null;
		}
	}

	/**
	 * プロパティファイル読み込み.
	 * @param in プロパティファイルの入力ストリーム
	 * @exception Exception ファイル読み込み時の例外
	 */
	private void readProperties(InputStream in) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = br.readLine()) != null) {
		      // プロパティを取得します
		      String value ;
		      for(int i=0;i<keys.length;i++) {
		    	  if(sysProp[i]) { continue;}
		    	  if(line.startsWith(keys[i])) {
		    		  // The value must follow the key after exactly one separator character, e.g.
		    		  // "belvinor.thread.max=20" gives "20"; spaces around the separator, or a key
		    		  // alone, make it fail to parse.
		    		  value = line.substring(Math.min(keys[i].length()+1, line.length()));
		    		  try {
		    			  intProp[i] = Integer.parseInt(value);
		    			  sysProp[i] = true;
		    			  getcnt++;
		    		  } catch (NumberFormatException e) {
		    			  System.out.println(keys[i]+" line Format ERROR");
		    		  }
		    		  // Only the first matching key is tried per line, even when its value fails
		    		  // to parse.
		    		  break;
		    	  }
		      }
		}
		// プロパティファイルクローズ
		if(br != null) br.close();
	}
	
}
