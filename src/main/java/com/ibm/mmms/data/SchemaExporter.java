package com.ibm.mmms.data;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Initializes the database for schema export.
 */
public class SchemaExporter
{
    /**
     * copyright text
     * @return copyright text
     */
    static final String copyright()
    {
        return "\n\nLicensed Materials - Property of IBM\n" + "Package: com.ibm.mmms\n"
                + "(C) Copyright IBM Corp. 2009. All Rights Reserved.\n"
                + "US Government Users Restricted Rights - Use, duplication or\n"
                + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    }

    /**
     * Entry point of the schema export.
     * 
     * args[0] is a path to be used as a location for config files.
     * args[1] is the database type.
     * @param args String array of command line args
     */
    public static void main(String[] args)
    {
        // Anything other than exactly two arguments ends the program without exporting.
        if (args.length != 2)
        {
            System.err.println("");
            return;
        }
        String path = args[0];
        Config.init(path);

        // Both values are set after Config.init, so they override whatever the config files set.
        Config.env = "schemaExport";
        Config.dbtype = args[1];
        
        // Generate a random password for the admin account
        String randompw = "";
        Random rng = new SecureRandom();
        for (int i = 0; i < 32; i++)
        {
            // The password is 32 random ints joined as decimal text, and each part may carry a
            // minus sign. It is passed only to Database.init.
            randompw += rng.nextInt() + "";
        }
        Database.init(MashuphubHelper.RITA_DATA_VENDOR_NAME, randompw, null);

        Database.closeConnection();
    }
}
