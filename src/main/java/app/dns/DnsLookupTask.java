/*
 * Resolves one host name to A or AAAA records through a DNS server that DnsServerPicker chooses,
 * and packs the outcome into a DnsResult. doWork refreshes the dnsjava defaults and builds a
 * Lookup whose SimpleResolver points at the picked address. It times only the query and maps the
 * lookup's result code to a status. Exceptions and unmapped outcomes return the result with the -1
 * status set by the DnsResult constructor.
 */
package app.dns;

import app.device.info.PreferenceStore;
import app.net.DnsServerPicker;
import app.net.Logger;
import app.task.BaseTask;
import app.task.TaskProgress;

import java.net.UnknownHostException;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsLookupTask extends BaseTask<DnsRequest, TaskProgress, DnsResult> {

    public DnsLookupTask(DnsRequest request) {
        super(request);
    }

    @Override
    protected void onCancel(int id) {
    }

    @Override
    public DnsResult doWork(DnsRequest request) {
        result = new DnsResult();
        result.setDomainName(request.getHost());
        try {

            // Re-reads the system resolver configuration and resets the default Lookup state, so a
            // changed network setup is seen on each run.
            ResolverConfig.refresh();

            Lookup.refreshDefault();

            result.setQueryType(request.getName());
            // A query name of exactly "AAAA" selects AAAA; any other name, including empty,
            // selects A.
            int type = Type.A;
            if (request.getName().equals("AAAA")) {
                type = Type.AAAA;
            }
            Lookup resolver = new Lookup(request.getHost(), type);

            DnsServerPicker picker = new DnsServerPicker(PreferenceStore.appContext);

            String address = picker.pick();

            SimpleResolver res = new SimpleResolver(address);

            resolver.setResolver(res);
            // With a null cache dnsjava gives this lookup a private temporary cache, so answers
            // neither come from nor go into the shared default cache.
            resolver.setCache(null);

            long start = System.currentTimeMillis();

            // Cancellation is checked only here, before the query; a cancel during run() does not
            // interrupt it.
            if (cancelled) {
                result.setStatus(990);

                return result;
            }
            Record[] records = resolver.run();


            result.setCostTime(System.currentTimeMillis() - start);

            int resultCode = resolver.getResult();

            Logger.info("DnsLookup", "domain : " + request.getHost() + "dns_type : " + type + " resultCode : " + resultCode);

            // Failure codes map as UNRECOVERABLE to 203, TRY_AGAIN to 202 and HOST_NOT_FOUND to
            // 201; any other code, such as TYPE_NOT_FOUND, leaves status -1.
            if (resultCode == Lookup.UNRECOVERABLE) {
                result.setStatus(203);

                return result;
            }

            if (resultCode == Lookup.TRY_AGAIN) {

                result.setStatus(202);

                return result;
            }

            if (resultCode == Lookup.HOST_NOT_FOUND) {

                result.setStatus(201);

                return result;
            }

            if (resultCode == Lookup.SUCCESSFUL && records != null) {
                // ip and canonicalName come from the first record only: its rdata text, such as a
                // dotted address for A, and its owner name.
                result.setIp(records[0].rdataToString());
                result.setCanonicalName(records[0].getName().toString());

                String answers = "";
                String raw_answers = "";
                // Each record is added twice, newline-terminated for display and '||'-terminated
                // for raw output; two records give 'r1||r2||', whose trailing separator
                // getRawAnswers trims.
                for (int i = 0; i < records.length; i++) {
                    answers += records[i].toString() + "\n";
                    raw_answers += records[i].toString() + "||";
                }

                result.setAnswers(answers);
                result.setRawAnswers(raw_answers);

                result.setStatus(0);

                Logger.info("DnsLookup", "\n" + result.getAnswers());
            }

            return result;
        } catch (TextParseException e) {
            Logger.exception("DnsLookup", e);
            return result;
        } catch (UnknownHostException e) {
            Logger.exception("DnsLookup", e);
            return result;
        }

    }
}
