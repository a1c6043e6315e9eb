package com.dradelio.racom;

import com.dradelio.raapi.ApplicationVersion;
import com.dradelio.raapi.DBAccess;
import com.dradelio.raapi.House;
import java.io.PrintWriter;
import java.io.StringWriter;

/** The host's database and version services as the tests set them. */
public class TestHost implements DBAccess, ApplicationVersion {

    /** The open house, or null when none is open. */
    static volatile House house;
    /**
     * Returned for every module, because getModuleVersion ignores its argument; tests may swap the
     * array.
     */
    static volatile byte[] moduleVersion = {1, 0, 0};

    static House house(int id, int extended) {
        return new House() {
            @Override
            public Integer getHouseId() {
                return id;
            }

            @Override
            public Integer getExtendedHouseId() {
                return extended;
            }
        };
    }

    @Override
    public House getHouse() {
        return house;
    }

    @Override
    public byte[] getModuleVersion(String module) {
        return moduleVersion;
    }

    /** A window whose text the test reads. */
    static class Window extends RaInputOutputImpl {
        final StringWriter text = new StringWriter();

        Window() {
            // Autoflush makes each println reach the StringWriter at once; err shares the writer,
            // so errors and output land in one text in order.
            out = new PrintWriter(text, true);
            err = out;
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
