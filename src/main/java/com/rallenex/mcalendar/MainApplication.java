/*
 * onCreate builds a container holding the billing data source and the repository, which the rest
 * of the app reaches through appContainer. The product id handed to billing is the MD5 digest of a
 * fixed name, written as lowercase hex.
 */
package com.rallenex.mcalendar;

import android.app.Application;

import com.rallenex.mcalendar.iab.BillingDataSource;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainApplication extends Application {
    public AppContainer appContainer;

    @Override
    public void onCreate() {
        super.onCreate();
        appContainer = new AppContainer();
    }

    public class AppContainer {
        final BillingDataSource billingDataSource;
        /**
         * Field initializers run before the constructor body, so this is set by the time skus is
         * built.
         */
        public final String sku_main = digest("MCAL-ADMOB-FREE", "MD5");
        String[] skus;
        public final IABRepository mainRepository;

        public AppContainer() {
            skus = new String[] {sku_main}; // premium
            billingDataSource = BillingDataSource.getInstance(MainApplication.this,
                    skus, null, null);
            mainRepository = new IABRepository(billingDataSource);
        }

        private String digest(String src, String algo){
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance(algo);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // Without the algorithm the input comes back unhashed.
                return src;
            }
            try {
                md.update(src.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                md.update(src.getBytes());
            }
            byte[] d = md.digest();
            return hexFromData(d);
        }

        private String hexFromData(byte[] data) {
            String s = "";
            StringBuilder sbin = new StringBuilder();
            try{
                for(int i = 0; i < data.length;i++){
                    // toHexString sign-extends negative bytes, so -102 gives "ffffff9a" and 5
                    // gives "5". Prefixing "00" and keeping the last two characters yields "9a"
                    // and "05", so each byte always becomes two digits.
                    s="00"+Integer.toHexString(data[i]);
                    sbin.append(s.substring(s.length()-2));
                }
            }catch (Exception e){}
            return sbin.toString();
        }

        public IABRepository getRepository()
        {
            return mainRepository;
        }
    }
}
