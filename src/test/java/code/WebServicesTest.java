/*
 * Starts one program before all tests and sends each service request as a query to its HTTP
 * server, checking the returned status and body. List and value services answer 200 with XML, a
 * void service answers 200 with an empty body, a failing service answers 500 with its message, and
 * an unknown name answers 404. The tests share the program, so a setting that one test changes
 * stays in force for the others.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page's services through the program's HttpServer: each kind of reply.
 */
public class WebServicesTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        TestSupport.prepare(1, false);
        TestSupport.start();
    }

    @Test
    public void listServiceAnswersWithItsElements() throws Exception {
        String reply = TestSupport.request("getChannels");
        assertTrue(reply, reply.startsWith("200 <"));
        assertFalse(reply, reply.contains("NO_RESULTS"));
    }

    @Test
    public void primitiveServiceAnswersWithItsValue() throws Exception {
        // p0000000 names no programme the program holds, so the reply is false.
        assertEquals("200 <primitive value=\"false\"/>", TestSupport.request("hasProgramme", "p0000000", "false"));
    }

    @Test
    public void voidServiceAnswersEmptyAndTakesEffect() throws Exception {
        assertEquals("200 ", TestSupport.request("setMinimumDiskSpace", "1024"));
        String reply = TestSupport.request("getDiskSpace");
        assertTrue(reply, reply.startsWith("200 <diskSpace") && reply.contains("minimum=\"1024\""));
    }

    @Test
    public void failingServiceReportsItsMessage() throws Exception {
        assertEquals("500 Unable to launch media, The program does not exist...",
                TestSupport.request("launchProgramme", "p0000000", "false"));
    }

    @Test
    public void unknownServiceIsNotFound() throws Exception {
        assertEquals("404 The Requested Service noSuchService was Not Found", TestSupport.request("noSuchService"));
    }
}
