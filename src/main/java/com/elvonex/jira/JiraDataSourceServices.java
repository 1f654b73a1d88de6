/*
 * Copies Jira REST data into a per-department database, driven by a properties file whose
 * "sequence" lists top-level entities, whose "relations" JSON tree lists each entity's child
 * entities, and whose "extra_sequence" lists standalone entities. fetchAndInsertData pages through
 * each sequence entity, and iterJSONArray recurses into children by putting each key returned by
 * insertData into the child URL's "{paramId}". Some fetches run on a shared 20-thread pool whose
 * futures are collected in one list and awaited before the run ends. A shared alreadyCalled list
 * records entities already handled so the sequence skips them, and interruptmethod stops a run
 * through a volatile flag and by cancelling futures.
 */
package com.elvonex.jira;

import com.aivhub.logs.AuditLoggerUtil;
import com.core.aiv.GetBean;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class JiraDataSourceServices implements Serializable {

	/**
	 * Child entities fetched once per parent key with a single 0..1000 request on the pool, with
	 * no count call and no recursion.
	 */
	String projects[] = { "PROJECT_AVATARS","PROJECT_PERMISSION_SCHEMES","PROJECT_EMAIL",
			"WORKFLOW_SCHEME_PROJECT_ASSOCIATIONS"};
	/**
	 * Extra-sequence entities fetched by one unpaged call (offsets 0, 0) on the pool instead of by
	 * count and pages.
	 */
	String config[] = {"APPLICATION_ROLES" ,"JQL" , "SERVER_INFO"};
	/**
	 * Shared by every task submitted during a run: started when a run begins and shut down when it
	 * ends. All their futures go into the list below so fetchAndInsertData can wait for them.
	 */
	ExecutorService exec;
	/**
	 * Copy-on-write so interruptmethod can iterate it from another thread while a run is still
	 * adding futures.
	 */
	final List<Future> futures = new CopyOnWriteArrayList<>();
	/**
	 * Set by interruptmethod on another thread; every paging loop and the parent-key loop read it
	 * to stop early.
	 */
	volatile boolean flag = false;
	/**
	 * Comma-split "objTables" property, set by fetchAndInsertData before any fetch; insertData is
	 * told whether the lowercase target table is in it.
	 */
	List<String> objTables = null;

	/**
	 * For every parent key and every child entity in innerRelation (the keys of relations' parent
	 * entry), fetches child rows and inserts them; ISSUES and the projects list go to the pool,
	 * while other children are paged on the calling thread and recursed into one relations level
	 * deeper.
	 */
	public void iterJSONArray(List<String> innerRelation, List<String> alreadyCalled, List<String> parentParams,
			JiraGetData gd, Properties p, JSONObject relations, String parent, String deptCode, String traceid) {

		try {
			// Counts finished parent keys so the children are marked done only after the last key;
			// with an empty parentParams nothing is marked.
			int paramsDone = 0;
			// Collects grandchildren of children that had zero rows, so the main sequence later
			// skips them too.
			List<String> call = new ArrayList<>();
			for (String param : parentParams) {
				if (flag)
					return;
				for (int i = 0; i < innerRelation.size()&&!flag; i++) {
					String str = innerRelation.get(i).toString();
					if (str.equalsIgnoreCase("ISSUES")) {

						Future<?> future = exec.submit(new Runnable() {
							public void run() {
								try {
									int counts = gd.getCountsJiraData(
											p.get(str).toString().replace("{paramId}", param), str, deptCode,
											traceid);
									if (counts > 0) {
										// Pages of 100: for 250 rows the calls use offsets 0–100,
										// 100–200 and 200–300, and a set flag stops paging between
										// pages.
										for (int y = 0; y < counts && !flag; y = y + 100) {
											String resp = gd.getAllJiraData(
													p.get(str).toString().replace("{paramId}", param), y, y + 100,
													deptCode, traceid);
											if (relations.getJSONObject(parent).has(str)) {
												List<String> children = Lists
														.newArrayList((relations.getJSONObject(parent).getJSONObject(str))
																.keys());
												List<String> params = gd.insertData(resp, str.toLowerCase(), children,
														children.size() > 0 ? str : null,
														(relations.getJSONObject(parent).getJSONObject(str)), p,
														objTables.contains(str.toLowerCase()), null, deptCode,
														traceid);
												if (params.size() > 0) {
													if (!str.equalsIgnoreCase("ISSUES")) {
														iterJSONArray(children, alreadyCalled, params, gd, p,
																relations.getJSONObject(parent), str,
																deptCode, traceid);
													}
												}
											}

										}
									} else {
										List<String> c = Lists.newArrayList((relations.getJSONObject(parent)
												.getJSONObject(str)).keys());
										// With no rows, the child's own relations are marked done
										// without being fetched.
										alreadyCalled.addAll(c.stream().filter(o -> !alreadyCalled.contains(o))
												.collect(Collectors.toList()));

									}
								} catch (Exception e) {
									AuditLoggerUtil.log(7, 2, JiraDataSourceServices.class,
											e.getMessage(), traceid, deptCode, e);
								}
							}

						});
						futures.add(future);

					} else {
						if (Arrays.stream(projects).anyMatch(x -> x.equalsIgnoreCase(str))) {
							Future<?> future = exec.submit(new Runnable() {
								public void run() {
									String resp = gd
											.getAllJiraData(p.get(str).toString().replace("{paramId}", param), 0, 1000,
													deptCode, traceid);
									gd.insertData(resp, str.toLowerCase(), null, null, null, p,
											objTables.contains(str.toLowerCase()), null,deptCode,traceid);
								}

							});
							futures.add(future);
						} else {
							int counts = gd.getCountsJiraData(
									p.get(innerRelation.get(i)).toString().replace("{paramId}", param),
									innerRelation.get(i), deptCode, traceid);
							if (counts > 0) {
								for (int y = 0; y < counts&&!flag; y = y + 100) {
									String resp = gd.getAllJiraData(
											p.get(innerRelation.get(i)).toString().replace("{paramId}", param), y,
											y + 100, deptCode, traceid);
									// Inserts `"boardId" : <key>, ` just after the first "{", so
									// `{"values":…` for board 7 becomes `{"boardId" : 7,
									// "values":…` and the rows carry their board.
									if (innerRelation.get(i).toString().equalsIgnoreCase("BOARD_ISSUES")) {
										resp = new StringBuilder(resp)
												.insert(resp.indexOf("{") + 1,
														"\"boardId\" : " + param + ", ")
												.toString();
									}
									if (relations.getJSONObject(parent).has(innerRelation.get(i).toString())) {
										List<String> children = Lists
												.newArrayList((relations.getJSONObject(parent)
														.getJSONObject(innerRelation.get(i).toString())).keys());
										List<String> params = gd.insertData(resp,
												innerRelation.get(i).toString().toLowerCase(), children,
												children.size() > 0 ? innerRelation.get(i).toString() : null,
												(relations.getJSONObject(parent)
														.getJSONObject(innerRelation.get(i).toString())),p,
												objTables.contains(innerRelation.get(i).toString().toLowerCase()), null,deptCode,traceid);
										if (params != null && params.size() > 0) {
											if (!innerRelation.get(i).toString().equalsIgnoreCase("ISSUES")) {
												// Passes the parent's relations subtree, so the
												// child's own children are looked up one level down.
												iterJSONArray(children, alreadyCalled, params, gd, p,
														relations.getJSONObject(parent), innerRelation.get(i).toString(),deptCode,traceid);
											}
										}
									}

								}
							} else {
								List<String> c = Lists.newArrayList((relations.getJSONObject(parent)
										.getJSONObject(innerRelation.get(i).toString())).keys());
								call.addAll(c.stream().filter(o -> !call.contains(o))
										.collect(Collectors.toList()));
							}
						}
					}

				}
				paramsDone = paramsDone + 1;
				if (paramsDone == parentParams.size()) {
					alreadyCalled.addAll(call);
					// Project subtrees also mark these two entities as done.
					if (parent.equalsIgnoreCase("PROJECTS")) {
						alreadyCalled.add("ISSUE_COMMENTS");
						alreadyCalled.add("WORKFLOW_TRANSITION_PROPERTIES");
					}
					// Finally adds every child not yet listed, trimmed, so the main sequence will
					// not fetch them again as top-level entities.
					alreadyCalled.addAll(IntStream.range(0, innerRelation.size())
							.filter(o -> !alreadyCalled.contains(innerRelation.get(o)))
							.mapToObj(k -> innerRelation.get(k).trim()).collect(Collectors.toList()));
				}
			}

		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraDataSourceServices.class, e.getMessage(),traceid, deptCode, e);
		}

	}

	/**
	 * Runs one full import and returns 1, or -1 if setup or the sequence walk throws; failures
	 * inside pool tasks are only logged. data needs "domain" and "api_token", and "fullUpdate"
	 * defaults to false.
	 */
	public int fetchAndInsertData(Map<String, Object> data, String owner, String clientId, String deptCode,
			String traceid) {
		// A new pool per run, shut down in finally; iterJSONArray submits to it, so it must exist
		// before that recursion starts.
		exec = Executors.newFixedThreadPool(20);
		Connection conn = null;
		try {
			AuditLoggerUtil.log(7,1,JiraDataSourceServices.class,"Start for department "+deptCode+" at "+new Date(),traceid,deptCode,null);
			// The connection comes from the Spring bean named "Jira_" plus the department code and
			// is closed in finally.
			conn = ((DataSource) GetBean.context.getBean("Jira_"+deptCode)).getConnection();
			Properties p = PropertiesLoaderUtils
					.loadProperties(new FileUrlResource(GetBean.REPOSITORYLOCATION_PATH + "/econfig/jirarest.properties"));
			JiraGetData gd = new JiraGetData(conn, data.get("domain").toString(), clientId,
					data.get("api_token").toString(), Boolean
							.parseBoolean(data.containsKey("fullUpdate") ? data.get("fullUpdate").toString() : "false"), deptCode,traceid);
			JSONObject relations = new JSONObject(p.get("relations").toString());
			JSONArray seq = new JSONArray(p.get("sequence").toString());
			JSONArray extraSeq = new JSONArray(p.get("extra_sequence").toString());
			objTables=Arrays.asList(p.get("objTables").toString().split(","));
			// Synchronized because pool tasks add to it concurrently with this thread.
			List<String> alreadyCalled = Collections.synchronizedList(new ArrayList<>());
			for (int f = 0; f < seq.length() && !flag; f = f + 1) {
				String s = seq.getString(f);
				// Entries already handled by an earlier entity's recursion are skipped.
				if (!alreadyCalled.contains(s)) {
					
					alreadyCalled.add(s.trim());
					
					AuditLoggerUtil.log(7,1,JiraDataSourceServices.class,"Calling for "+p.get(s),traceid,deptCode,null);
					int counts = gd.getCountsJiraData(p.get(s).toString(), s,deptCode,traceid);
					if (counts > 0){
					for (int y = 0; y < counts && !flag; y = y + 100) {
						String resp = gd.getAllJiraData(p.get(s).toString(), y, y + 100,deptCode,traceid);
						if (resp != null) {
							List<String> children = Lists.newArrayList(
									(relations.getJSONObject(s)).keys());
							List<String> params = null;
							// Any entity whose name contains AVATAR is stored in the shared
							// "avatars" table without children.
							if (s.contains("AVATAR")) {
								params = gd.insertData(resp, "avatars", null, null, relations,p,
										objTables.contains("avatars"), null,deptCode,traceid);
							} else {
								params = gd
										.insertData(resp, s.toLowerCase(), children, children.size() > 0 ? s : null,
												relations,p, objTables.contains(s.toLowerCase()), null,deptCode,traceid);
							}
							// Keys returned means recurse into children; no keys but children
							// configured means those children are marked done unfetched.
							if (params.size() > 0) {
									iterJSONArray(children, alreadyCalled, params, gd, p, relations, s,deptCode,traceid);
								} else if (params.size() == 0 && children.size() > 0) {
									alreadyCalled.addAll(children);

								} 
							}

					    }
						}else{
							// Zero rows marks every configured child done so none is fetched on
							// its own.
							alreadyCalled.addAll(Lists.newArrayList((relations.getJSONObject(s)).keys()));
						}}
			}
			// Every extra_sequence entry except ScrumBoards becomes one pool task, without
			// checking alreadyCalled or the flag at submit time.
			for (int f = 0; f < extraSeq.length(); f = f + 1) {
				if (!extraSeq.get(f).toString().equals("ScrumBoards")) {
					if (extraSeq.get(f).toString().contains("AVATAR")) {
						 String entity=extraSeq.get(f).toString();
						Future<?> future = exec.submit(new Runnable() {
							public void run() {
						String resp = gd.getAllJiraData(p.get(entity).toString(), 0, 0,deptCode,traceid);
						gd.insertData(resp, "avatars", null, null, relations,p, objTables.contains("avatars"), null,deptCode,traceid);
							}

						});
						futures.add(future);
					} else {
						String entity=extraSeq.get(f).toString();
						if (Arrays.stream(config).anyMatch(x -> x.equalsIgnoreCase(entity))) {
							 Future<?> future = exec.submit(new Runnable() {
								public void run() {
									String resp=gd.getAllJiraData(p.get(entity).toString(),0,  0,deptCode,traceid); 
									gd.insertData(resp, entity.toLowerCase(), null, null, relations,p,
											objTables.contains(entity.toLowerCase()),null,deptCode,traceid);
								}
								});
							futures.add(future);

						} else {
							// Remaining entities are counted and paged by 100 inside their task.
							Future<?> future = exec.submit(new Runnable() {
								public void run() {
						int counts = gd.getCountsJiraData(p.get(entity).toString(),entity,deptCode,traceid);
						if (counts > 0){		
							for (int y = 0; y < counts&&!flag; y = y + 100) {
								String resp = gd.getAllJiraData(p.get(entity).toString(), y,  y + 100,deptCode,traceid);
								gd.insertData(resp, entity.toLowerCase(), null, null, relations,p,
										objTables.contains(entity.toLowerCase()),null,deptCode,traceid);
							}
						}
				}
					});
						futures.add(future);
						}
			}
				}
	
			}
			// Blocks until each task ends; task errors, including cancellation, are logged and the
			// wait moves on.
			for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    AuditLoggerUtil.log(7, 2, JiraDataSourceServices.class, e.getMessage(),traceid,deptCode,e);
                }
            }
			
			AuditLoggerUtil.log(7,1,JiraDataSourceServices.class,"Completed for department "+deptCode+" at "+new Date(),traceid,deptCode,null);
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraDataSourceServices.class, e.getMessage(),traceid,deptCode,e);
            return -1;
		} finally {
			exec.shutdown();
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				AuditLoggerUtil.log(7, 2, JiraDataSourceServices.class, e.getMessage(),traceid,deptCode,e);
			}
		}
		return 1;
	}
	
	/**
	 * Asks a running import to stop: loops exit at their next flag check and unfinished tasks are
	 * cancelled with interruption.
	 */
	public void interruptmethod() {
		flag=true;
		for (Future<?> future : futures) {
            try {
            	if(!future.isDone())
            		future.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
}
